/*
 * Carries a photo's path, name, details, folder text, URI, source title and touch point to the
 * main activity's context popup. When run off the main thread it reposts itself there and returns,
 * so the popup is always created on the UI thread.
 */
package org.lorratec.impile;

import android.net.Uri;
import android.os.Looper;

/**
 * End of the blue fade on a long-pressed photo: its properties popup. It runs as a fade callback
 * on the GL thread and hands itself to the UI thread.
 */
final class PropertiesAction implements Runnable {
    private final String filePath;
    private final String fileName;
    private final String details;
    private final String folderText;
    private final Uri uri;
    private final String sourceTitle;
    private final int x;
    private final int y;

    PropertiesAction(String filePath, String fileName, String details, String folderText, Uri uri,
                     String sourceTitle, int x, int y) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.details = details;
        this.folderText = folderText;
        this.uri = uri;
        this.sourceTitle = sourceTitle;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        // The second run, on the main looper, takes the branch below; a run already on the UI
        // thread shows the popup at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ImPile.runOnMainThread(this);
            return;
        }
        MainActivity a = ImPile.getMainActivity();
        if (a == null || a.isFinishing()) {
            // No popup to dismiss, so the blue overlay is cleared here.
            GlassButtonRing view = PileRenderer.surfaceView;
            if (view != null) {
                view.cancelPhotoFade();
            }
            return;
        }
        a.showContextMenu(filePath, fileName, details, folderText, uri, sourceTitle, x, y);
    }
}
