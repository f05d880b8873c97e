/*
 * Queue entry naming a directory for MediaWorker to scan.
 */
package org.lorratec.impile;

final class ScanRequest {

    String path;

    public ScanRequest(String path) {
        this.path = path;
    }
}
