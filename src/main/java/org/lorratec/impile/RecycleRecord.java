/*
 * Parses and writes one bin index line and sorts records newest first. The bin file is attached
 * after parsing and is not part of the line; toString writes the line back in the same format.
 */
package org.lorratec.impile;

import java.io.File;

/**
 * One line of a recycle bin index (.trash_db): "holderName|deletedMillis|originalPath". The path
 * goes last, so it may hold any character but a newline.
 */
final class RecycleRecord implements Comparable {
    private String name;
    private long deletedTime;
    String path;
    File file;

    private RecycleRecord(String name, long deletedTime, String path) {
        this.name = name;
        this.deletedTime = deletedTime;
        this.path = path;
    }

    /** Null for a line that is no record. */
    static RecycleRecord parse(String line) {
        // The limit of 3 keeps any '|' inside the path: "a.jpg|1500|/x/y|z.jpg" gives path
        // "/x/y|z.jpg".
        String[] parts = line.split("\\|", 3);
        if (parts.length != 3 || parts[0].isEmpty() || parts[2].isEmpty()) {
            return null;
        }
        // A non-numeric time field throws NumberFormatException instead of yielding null.
        return new RecycleRecord(parts[0], Long.parseLong(parts[1]), parts[2]);
    }

    static String create(String holderName, String originalPath, long timeMillis) {
        return holderName + "|" + timeMillis + "|" + originalPath;
    }

    String getName() {
        return name;
    }

    void attachFile(File f) {
        file = f;
    }

    String getOriginalPath() {
        return path;
    }

    File getBinFile() {
        return file;
    }

    long getDeletedTime() {
        return deletedTime;
    }

    @Override
    public String toString() {
        return create(name, path, deletedTime);
    }

    /** Newest deletion first. */
    @Override
    public int compareTo(Object other) {
        // Arguments are swapped, so a larger deletion time sorts first.
        return Long.compare(((RecycleRecord) other).deletedTime, deletedTime);
    }
}
