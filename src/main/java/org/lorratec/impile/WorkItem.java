/*
 * Queue entry whose int type selects a MediaWorker action.
 */
package org.lorratec.impile;

final class WorkItem {
    final int type;

    public WorkItem(int type) {
        this.type = type;
    }
}
