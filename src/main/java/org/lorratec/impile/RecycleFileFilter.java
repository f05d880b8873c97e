/*
 * Judges by the MIME type derived from the name; folders, hidden files and names with no image
 * type are rejected.
 */
package org.lorratec.impile;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the visible image files of a folder, the ones the media scanner indexes.
 */
final class RecycleFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String mime = FileHelper.getMimeType(file.getName());
        return file.isFile() && !file.isHidden() && mime != null && mime.startsWith("image/");
    }
}
