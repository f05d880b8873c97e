/*
 * Drives the album strip and the folder chooser through the running app, the way a user would:
 * each test builds folders of images on the test storage, starts the app, then acts through views,
 * popups and dialogs. The strip is read through the AlbumAdapter held by the ImPile singleton.
 * Popups are fetched as the latest one Robolectric recorded for the application. Every change that
 * completes in the background is awaited with waitUntil or waitForPile rather than asserted at
 * once. The private touch helper sends a short drag, so the panel's own gesture handling is
 * exercised instead of calling its listeners.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AlbumPanelTest extends AppTestBase {

    /**
     * Returns the adapter behind the album strip; tests look items up in it by folder path with
     * indexOfPath, which gives a negative index when the path is absent.
     */
    private AlbumAdapter strip() {
        return ImPile.getInstance().helper;
    }

    /**
     * Only the newest popup window is returned, so each call must follow the long click or long
     * press that opened the popup being checked.
     */
    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Reads one text view of the latest popup by id; an id missing from the popup makes getText
     * throw a NullPointerException.
     */
    private String popupText(int id) {
        return ((TextView) popup().getContentView().findViewById(id)).getText().toString();
    }

    @Test
    public void stripHasAnItemPerImageFolderAndFollowsTheMediaStore() throws Exception {
        File trip = album("DCIM/Trip", 3);
        File best = album("Pictures/Best", 1);
        start();
        // The strip fills in the background after start, so its size is polled; there is one item
        // per folder, not per image, which gives 2 items for the 4 images.
        waitUntil("two albums", () -> strip().getItemCount() == 2);
        SortablePhoto item = strip().getItem(strip().indexOfPath(trip.getPath()));
        assertEquals("Trip", item.displayName);
        assertEquals(3, item.photoCount);
        assertFalse(item.secondaryStorage);
        assertTrue(item.thumbnail != null);

        // A photo taken later reaches the strip through the media store watcher.
        image(new File(best, "new.png"), 0xFF00FF00);
        // The new file is handed to the media store and the strip update arrives asynchronously,
        // so the count of Best is polled until it goes from 1 to 2.
        host.scan(best);
        waitUntil("count of Best", () -> strip().getItem(strip().indexOfPath(best.getPath())).photoCount == 2);

        // A folder whose photos are gone leaves the strip when the list is rebuilt by hand.
        AppTestBase.deleteTree(best);
        // Each deleted file is scanned by its own path, because the folder itself is gone and can
        // no longer be listed.
        host.scan(new File(best, "new.png"));
        host.scan(new File(best, "img0.png"));
        // A long click on Trip opens its context popup; the title and path lines confirm which
        // album the popup belongs to before its button is pressed.
        new GalleryScrollListener(activity).onItemLongClick(strip().indexOfPath(trip.getPath()));
        assertEquals("Trip", popupText(R.id.contextMenuTitleTv));
        assertEquals("Folder: " + trip.getPath(), popupText(R.id.contextMenuPathTv));
        // Pressing the popup's button rebuilds the list; Best must drop out, so the count falls
        // from 2 to 1.
        popup().getContentView().findViewById(R.id.contextMenuButton).performClick();
        waitUntil("Best gone", () -> strip().getItemCount() == 1 && strip().indexOfPath(best.getPath()) < 0);
    }

    @Test
    public void chosenFolderJoinsTheStripAndOpensAndANewFolderIsMade() throws Exception {
        // Photos copied onto the device that the media store does not know yet.
        File trip = new File(STORAGE, "DCIM/Trip");
        // Unlike album(), the files are written without host.scan, so only the chooser can bring
        // this folder into the strip.
        trip.mkdirs();
        image(new File(trip, "a.png"), 0xFFFF0000);
        image(new File(trip, "b.png"), 0xFF0000FF);
        start();
        activity.findViewById(R.id.select_folder_cardbutton).performClick();
        // Lets the main looper run for 100 ms so the chooser dialog fragment is committed before
        // it is looked up by its tag.
        host.idleFor(100);
        DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("mChooserFragment");
        View view = chooser.getDialog().findViewById(R.id.chooserList);
        ListView list = (ListView) view;
        TextView path = (TextView) chooser.getDialog().findViewById(R.id.chooserPathTv);
        // It starts in the public Pictures folder; Up goes to the storage root.
        assertEquals(new File(STORAGE, "Pictures").getPath(), path.getText().toString());
        chooser.getDialog().findViewById(R.id.chooserUpButton).performClick();
        assertEquals(STORAGE.getPath(), path.getText().toString());
        // The position of DCIM among the storage root's entries is searched for rather than
        // assumed.
        int dcim = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("DCIM".equals(list.getAdapter().getItem(i))) {
                dcim = i;
            }
        }
        list.performItemClick(null, dcim, 0);
        assertEquals(new File(STORAGE, "DCIM").getPath(), path.getText().toString());

        // New folder shows a name field prefilled with New album; Create makes the folder inside
        // the shown one and moves the chooser into it.
        chooser.getDialog().findViewById(R.id.chooserNewFolderButton).performClick();
        EditText name = (EditText) chooser.getDialog().findViewById(R.id.chooserNewFolderEt);
        assertEquals("New album", name.getText().toString());
        name.setText("Summer");
        chooser.getDialog().findViewById(R.id.chooserCreateButton).performClick();
        File summer = new File(STORAGE, "DCIM/Summer");
        assertTrue(summer.isDirectory());
        assertEquals(summer.getPath(), path.getText().toString());

        // Up from Summer returns to DCIM, whose entries are Summer and Trip; position 1 then
        // selects Trip, as the path check right after proves.
        chooser.getDialog().findViewById(R.id.chooserUpButton).performClick();
        list.performItemClick(null, 1, 0); // DCIM holds Summer and Trip
        assertEquals(trip.getPath(), path.getText().toString());
        // Select hands the folder to the app, which opens it on the current desk and puts it first
        // in the strip; the pile then shows both unscanned photos.
        chooser.getDialog().findViewById(R.id.chooserSelectButton).performClick();
        waitUntil("Trip opens", () -> trip.getPath().equals(PileRenderer.currentDesk.getCurrentPath()));
        assertEquals(0, strip().indexOfPath(trip.getPath()));
        waitForPile(PileRenderer.currentDesk, 2);
    }

    @Test
    public void hiddenFoldersOnRequestAndTheVolumesView() throws Exception {
        // The preference is committed before start so that the chooser's first listing already
        // includes dot folders, making .secret the first entry of Pictures.
        ImPile.getPrefs().edit().putBoolean("pref_showHiddenDirs", true).commit();
        new File(STORAGE, "Pictures/.secret").mkdirs();
        start();
        activity.findViewById(R.id.select_folder_cardbutton).performClick();
        host.idleFor(100);
        DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("mChooserFragment");
        ListView list = (ListView) chooser.getDialog().findViewById(R.id.chooserList);
        assertEquals(".secret", list.getAdapter().getItem(0));
        // The volumes view lists storage roots instead of folders, and Select stays disabled while
        // they are shown.
        chooser.getDialog().findViewById(R.id.chooserVolumesButton).performClick();
        assertEquals("Storage volumes", ((TextView) chooser.getDialog().findViewById(R.id.chooserPathTv)).getText().toString());
        assertEquals(STORAGE.getPath(), list.getAdapter().getItem(0));
        assertFalse(chooser.getDialog().findViewById(R.id.chooserSelectButton).isEnabled());
    }

    @Test
    public void unselectSendsTheDeskHome() throws Exception {
        File trip = album("DCIM/Trip", 2);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 2);
        // Unselect clears the album from the desk: the path becomes null, bin mode is off, the
        // pile empties and the title goes away.
        activity.findViewById(R.id.unselect_cardbutton).performClick();
        waitUntil("home", () -> desk.getCurrentPath() == null && !desk.isBinMode());
        waitForPile(desk, 0);
        assertNull(desk.getTitle());
    }

    @Test
    public void binCardShowsTheBinAndItsPopupEmptiesIt() throws Exception {
        // Recycles the top of two photos, so the bin desk holds one photo, which the test expects
        // to be img1.
        Desktop desk = binDeskAfterRecyclingOneOf(2);
        File trip = new File(STORAGE, "DCIM/Trip");
        TiledPhoto binPhoto = onGl(() -> desk.pile.get(0));
        assertEquals(new File(trip, "img1.png").getName(), binPhoto.getFileName());
        assertTrue(binPhoto.getPropertiesText().contains("Deleted: "));
        assertEquals(trip.getPath(), binPhoto.getTitle());

        // A long press on the bin card opens the bin popup; its properties are filled in later,
        // hence the wait for the Files: 1 line.
        activity.findViewById(R.id.recycle_cardbutton).performLongClick();
        // The size of the one recycled file is read now, before emptying removes it.
        long size = new File(STORAGE, ".ImPile_trash").listFiles((d, n) -> n.endsWith(".png"))[0].length();
        waitUntil("bin properties", () -> popupText(R.id.contextMenuPropertiesTv).startsWith("Files: 1, size: "));
        // The popup button empties the bin: the trash folder itself is removed and the bin desk
        // loses its photo.
        popup().getContentView().findViewById(R.id.contextMenuButton).performClick();
        waitForMessage("The recycle bin is empty");
        assertFalse(new File(STORAGE, ".ImPile_trash").exists());
        waitForPile(desk, 0);
        assertTrue(size > 0);
    }

    /**
     * Sends a down, four evenly spaced moves 10 ms apart and an up at 50 ms; for y0 60 and y1 -200
     * the moves land at -5, -70, -135 and -200, while equal y0 and y1 make a tap with no movement.
     */
    private static void touch(View view, float x, float y0, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y1, 0));
    }

    @Test
    public void dragOrTapTucksThePanelAwayAndBringsItBack() throws Exception {
        start();
        View frame = activity.findViewById(R.id.albumsFrame);
        View list = activity.findViewById(R.id.albumsList);
        // The tucked position lifts the list by one album item minus the separator, as a negative
        // translation in pixels.
        int tucked = -activity.getResources().getDimensionPixelSize(R.dimen.album_item_size_minus_sep);
        touch(frame, 100, 60, -200);
        // Idling 400 ms lets the tuck animation end before the translation is read; the 0.5 px
        // tolerance covers float rounding.
        host.idleFor(400);
        assertEquals(tucked, list.getTranslationY(), 0.5f);
        touch(frame, 100, 10, 200);
        host.idleFor(400);
        assertEquals(0, list.getTranslationY(), 0.5f);

        // A tap on the empty desk, through the GL view's own touch handling.
        float x = activity.glassRing.getWidth() / 2f;
        float y = activity.glassRing.getHeight() / 2f;
        touch(activity.glassRing, x, y, y);
        waitUntil("panel hidden", () -> frame.getVisibility() == View.GONE);
        // isAlbumsReady is false while the panel is hidden and becomes true again once the second
        // tap brings it back.
        assertFalse(activity.isAlbumsReady());
        touch(activity.glassRing, x, y, y);
        waitUntil("panel shown", () -> activity.isAlbumsReady());
        assertEquals(View.VISIBLE, frame.getVisibility());
    }
}
