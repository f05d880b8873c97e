/*
 * Runs on the scan thread started by MediaWorker: lists a directory's filtered files and passes
 * their paths to MediaScannerConnection, with no completion callback.
 */
package org.lorratec.impile;

import android.media.MediaScannerConnection;

import java.io.File;

final class MediaScanTask implements Runnable {

    private File file;

    MediaScanTask(MediaWorker worker, File dir) {
        this.file = dir;
    }

    @Override
    public void run() {
        File[] fs = FileHelper.listFilesFiltered(file);
        String[] paths = GlUtils.toPaths(fs);
        MediaScannerConnection.scanFile(ImPile.getAppContext(), paths, null, null);
    }

}
