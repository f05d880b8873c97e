/*
 * Tests the ring's button actions, the pixel order of saved desk snapshots, the background picker,
 * desk state kept across slides, and the long-press popups. The actions cover copy mode, snapshot,
 * album choice, adding a photo and background change. Long-press popups are shown for a photo, for
 * a photo in the bin, and for the empty desk or the bin. The popup helpers read the last
 * PopupWindow Robolectric recorded for the application and look up views in its content.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RingAndPopupTest extends AppTestBase {

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View popupView(int id) {
        return popup().getContentView().findViewById(id);
    }

    private String popupText(int id) {
        return ((TextView) popupView(id)).getText().toString();
    }

    @Test
    public void ringSectorsSwitchModeSaveTheDeskPickAnAlbumAndAddAPhoto() throws Exception {
        File trip = album("DCIM/Trip", 7);
        start();
        Desktop desk = openAlbum(trip);
        // Seven files with five shown; action 4 later adds one more, making six.
        waitForPile(desk, 5);
        gl(() -> PileRenderer.onButtonAction(0));
        waitForMessage("Copy mode");
        assertTrue(PileRenderer.copyMode);

        gl(() -> PileRenderer.onButtonAction(1));
        File pictures = new File(STORAGE, "Pictures");
        // list returns null until the Pictures folder exists, hence the null check before the
        // length.
        waitUntil("snapshot saved", () -> pictures.list((d, n) -> n.startsWith("ImPile_") && n.endsWith(".png")) != null
                && pictures.list((d, n) -> n.startsWith("ImPile_") && n.endsWith(".png")).length == 1);
        waitForMessage("Snapshot saved in " + pictures.getPath());

        gl(() -> PileRenderer.onButtonAction(4));
        waitForPile(desk, 6);

        gl(() -> PileRenderer.onButtonAction(2));
        waitUntil("album asked for", () -> activity.forcedSelection);
    }

    @Test
    public void deskSnapshotIsSavedUprightAndOpaque() {
        // glReadPixels order: rows from the bottom, each int holding R, G, B, A bytes.
        int[] pixels = {0x000000FF, 0x0000FF00, 0x00FF0000, 0};
        new PixelSaveTask(pixels, 2, 2).run();
        File[] saved = new File(STORAGE, "Pictures").listFiles((d, n) -> n.startsWith("ImPile_") && n.endsWith(".png"));
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(0xFF0000FF, image.getPixel(0, 0));
        assertEquals(0xFF000000, image.getPixel(1, 0));
        assertEquals(0xFFFF0000, image.getPixel(0, 1));
        assertEquals(0xFF00FF00, image.getPixel(1, 1));
    }

    @Test
    public void backgroundDialogMarksTheCurrentOneAndAPickShowsOnTheDeskButNotOnTheBin() throws Exception {
        start();
        Desktop desk = PileRenderer.currentDesk;
        // The desk starts on background 4.
        assertEquals(4, desk.getShownIndex());
        gl(() -> PileRenderer.onButtonAction(5));
        waitUntil("dialog", () -> activity.getFragmentManager().findFragmentByTag("mBackgroundSelectorFragment") != null);
        DeskBackgroundDialog dialog = (DeskBackgroundDialog) activity.getFragmentManager().findFragmentByTag("mBackgroundSelectorFragment");
        // Gives the dialog time to lay out its grid before views are read from it.
        host.idleFor(100);
        GridView grid = (GridView) dialog.getDialog().findViewById(R.id.deskBgGridView);
        // The grid leaves out the first four backgrounds, so position p holds background p + 4.
        // Position 0 is the current one, and a click on position 1 picks 5.
        assertEquals(ImPile.displayPaths.length - 4, grid.getAdapter().getCount());
        CardView current = (CardView) grid.getAdapter().getView(0, null, grid);
        CardView other = (CardView) grid.getAdapter().getView(1, null, grid);
        assertEquals(activity.getResources().getColor(R.color.albumItemSelected, null), current.getCardBackgroundColor().getDefaultColor());
        assertEquals(activity.getResources().getColor(R.color.albumItemNormal, null), other.getCardBackgroundColor().getDefaultColor());
        other.findViewById(R.id.bg_selector_iv).performClick();
        waitUntil("background changed", () -> desk.getShownIndex() == 5);

        activity.onRecycleBinButtonClick(null);
        // In bin mode, action 5 is refused with a message instead of opening the picker.
        waitUntil("bin", desk::isBinMode);
        gl(() -> PileRenderer.onButtonAction(5));
        waitForMessage("The recycle bin background cannot be changed");
    }

    @Test
    public void eachDeskKeepsItsAlbumPileAndBackgroundWhenSliding() throws Exception {
        File trip = album("DCIM/Trip", 2);
        File best = album("DCIM/Best", 3);
        start();
        Desktop first = openAlbum(trip);
        waitForPile(first, 2);
        // A leftward swipe on the empty edge of the desk brings in the right desk.
        gl(() -> {
            // A swipe from x 1000 to x 200 near the top edge, away from any photo, slides the
            // right desk in.
            PileRenderer.onTouchDown(1000, 150);
            PileRenderer.onTouchUp(200, 150);
        });
        waitUntil("right desk", () -> PileRenderer.currentDesk == first.getRight());
        Desktop second = openAlbum(best);
        waitForPile(second, 3);
        // Only the second desk gets background 5; the first must still report 4 afterwards.
        gl(() -> second.setActiveIndex(5));
        gl(() -> {
            PileRenderer.onTouchDown(200, 150);
            PileRenderer.onTouchUp(1000, 150);
        });
        waitUntil("back on the first desk", () -> PileRenderer.currentDesk == first);
        assertEquals(trip.getPath(), first.getCurrentPath());
        assertEquals(2, pileSize(first));
        assertEquals(4, first.getShownIndex());
        assertEquals(best.getPath(), second.getCurrentPath());
        assertEquals(3, pileSize(second));
        assertEquals(5, second.getShownIndex());
    }

    @Test
    public void longPressOnAPhotoShowsItsPropertiesAndShares() throws Exception {
        File trip = album("DCIM/Trip", 1);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 1);
        touchTopPhoto();
        gl(PileRenderer::onLongPress);
        waitUntil("properties popup", () -> popup() != null && popup().isShowing());
        assertEquals("img0.png", popupText(R.id.contextMenuTitleTv));
        // A file without EXIF is dated by its modification time.
        String taken = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
                .format(new java.util.Date(new File(trip, "img0.png").lastModified()));
        assertTrue(popupText(R.id.contextMenuPropertiesTv).contains("Width: 64 px\nHeight: 48 px\nTaken: " + taken));
        assertEquals("Folder: " + trip.getPath(), popupText(R.id.contextMenuPathTv));
        assertEquals("Share", ((TextView) popupView(R.id.contextMenuButton)).getText().toString());
        popupView(R.id.contextMenuButton).performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent carrying the PNG as a stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void restoreFromABinPhotosPopupPutsTheFileBack() throws Exception {
        Desktop desk = binDeskAfterRecyclingOneOf(1);
        File trip = new File(STORAGE, "DCIM/Trip");
        touchTopPhoto();
        gl(PileRenderer::onLongPress);
        waitUntil("properties popup", () -> popup() != null && popup().isShowing());
        // A bin photo's popup names its original folder and offers Restore instead of Share.
        assertEquals("Original folder: " + trip.getPath(), popupText(R.id.contextMenuPathTv));
        assertEquals("Restore", ((TextView) popupView(R.id.contextMenuButton)).getText().toString());
        popupView(R.id.contextMenuButton).performClick();
        waitUntil("restored", () -> new File(trip, "img0.png").exists());
        waitForMessage("Restored");
        waitForPile(desk, 0);
    }

    /** A finger held still on the GL view past the long-press time, outside the middle of the desk. */
    private void longPress(float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        activity.glassRing.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The idle runs the clock 700 ms, so the up event's time, t + 700, agrees with it.
        host.idleFor(700);
        activity.glassRing.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 700, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void longPressOnTheEmptyDeskShowsTheAlbumOrTheBinPopup() throws Exception {
        File trip = album("DCIM/Trip", 1);
        start();
        Desktop desk = openAlbum(trip);
        longPress(540, 150);
        waitUntil("album popup", () -> popup() != null && popup().isShowing());
        assertEquals("Trip", popupText(R.id.contextMenuTitleTv));
        assertEquals("Folder: " + trip.getPath(), popupText(R.id.contextMenuPathTv));
        // The album popup has no action button.
        assertEquals(View.GONE, popupView(R.id.contextMenuButton).getVisibility());
        popup().dismiss();

        activity.onRecycleBinButtonClick(null);
        waitUntil("bin", desk::isBinMode);
        longPress(540, 150);
        // Also checks the title, since the latest popup may still be the dismissed album popup
        // until the bin popup appears.
        waitUntil("bin popup", () -> popup().isShowing() && "Recycle bin".equals(popupText(R.id.contextMenuTitleTv)));
        // The bin is empty here, so its properties start with a count of 0 files.
        waitUntil("bin properties", () -> popupText(R.id.contextMenuPropertiesTv).startsWith("Files: 0, size: "));
    }
}
