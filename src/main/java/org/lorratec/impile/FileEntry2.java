/*
 * One recycle-bin row as FileCursor serves it; dateTaken holds the deletion time.
 */
package org.lorratec.impile;

final class FileEntry2 {

    long size;
    long dateTaken;

    String name;
    String path;
    String parentPath;
}
