package org.lorratec.impile;

import java.io.File;

/**
 * One storage volume: its root folder, its description and whether it is the primary one.
 */
final class StorageInfo {
    private final File path;
    private final String description;
    private final boolean primary;

    StorageInfo(File path, String description, boolean primary) {
        this.path = path;
        this.description = description;
        this.primary = primary;
    }

    File getPath() {
        return path;
    }
}
