/*
 * Keeps only the volume's root folder; the description and primary flag passed in are not stored.
 */
package org.lorratec.impile;

import java.io.File;

/**
 * One storage volume, of which the app reads only the root folder.
 */
final class StorageInfo {
    private final File path;

    StorageInfo(File path, String description, boolean primary) {
        this.path = path;
    }

    File getPath() {
        return path;
    }
}
