/*
 * When run, loads the stored photo list as the current desk's selection.
 */
package org.lorratec.impile;

import java.util.ArrayList;

final class PhotoListRunnable implements Runnable {

    private ArrayList photos;

    PhotoListRunnable(GlassButtonRing ring, ArrayList photos) {

        this.photos = photos;
    }

    public final void run() {

        // With no current desk the call is skipped and the list is not kept.
        if(PileRenderer.currentDesk != null)
            PileRenderer.currentDesk.loadSelection(photos);
    }
}
