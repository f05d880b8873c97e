/*
 * Checks how many photos an album deals onto the current desk: a real tap in the strip deals five
 * of seven photos, and a count changed in the settings applies to the next album opened.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;

public class DeskTest extends AppTestBase {

    @Test
    public void tappedAlbumDealsTheInitialCountOnTheCurrentDesk() throws Exception {
        File trip = album("DCIM/Trip", 7);
        start();
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.albumsList);
        // The strip fills after start, so the wait is for the RecyclerView to lay out its one
        // child.
        waitUntil("album in the strip", () -> strip.getChildCount() == 1);
        View item = strip.getChildAt(0);
        float x = item.getX() + item.getWidth() / 2f;
        float y = item.getY() + item.getHeight() / 2f;
        // A down and an up at the item's centre, 30 ms apart, go through the strip's own touch
        // handling, unlike openAlbum, which calls the listener directly.
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        Desktop desk = PileRenderer.currentDesk;
        waitUntil("album on the desk", () -> trip.getPath().equals(desk.getCurrentPath()));
        // Seven photos but five shown: five is the count dealt while the preference is unset.
        waitForPile(desk, 5);
        assertEquals("Trip", desk.getTitle());
        assertEquals(0, ImPile.getInstance().helper.indexOfPath(trip.getPath()));
    }

    @Test
    public void anAlbumOpenedAfterTheCountIsChangedDealsTheNewCount() throws Exception {
        File alpha = album("DCIM/Alpha", 9);
        File beta = album("DCIM/Beta", 9);
        start();
        waitForPile(openAlbum(alpha), 5);
        // MENU, the settings screen, photos per desk set to 2, back to the desk.
        ImPile.getPrefs().edit().putString("pref_initialPhotoCount", "2").commit();
        // Pause, stop, restart and resume run as when coming back from the settings screen, so the
        // activity picks up the new count.
        host.controller.pause().stop().restart().resume();
        Desktop desk = openAlbum(beta);
        waitForPile(desk, 2);
        // The pile is still 2 after an extra second, so no further photos arrive late.
        host.idleFor(1000);
        assertEquals(2, pileSize(desk));
    }
}
