/*
 * When run, passes the stored TimedText to showToast on the controller of the ring given at
 * construction.
 */
package org.lorratec.impile;

final class PhotoItemRunnable implements Runnable {

    private GlassButtonRing ring;
    private TimedText item;

    PhotoItemRunnable(GlassButtonRing ring, TimedText item) {
        this.ring = ring;
        this.item = item;
    }

    public final void run() {
        ring.controller.showToast(item);
    }
}
