/*
 * Tests where a flung photo goes and what the user is told. A fling up recycles the file into the
 * bin folder, or deletes it for good when flung from the bin desk. When the bin is switched off or
 * cannot be made, a confirmation dialog asks first, and later requests queue behind it. A fling
 * left copies or moves into the left desk's album, or recycles when the left desk shows the bin; a
 * fling right toward a desk with no album asks for one. The bin keeps a text index, .trash_db,
 * recording each file's original path after a "|".
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class PhotoLeavesTest extends AppTestBase {

    private static final File BIN = new File(STORAGE, ".ImPile_trash");

    /**
     * Reads the whole bin index as UTF-8 text for substring checks.
     */
    private String binIndex() throws Exception {
        return new String(Files.readAllBytes(new File(BIN, ".trash_db").toPath()), "UTF-8");
    }

    @Test
    public void flingUpRecyclesTheFileAndSaysSo() throws Exception {
        File trip = album("DCIM/Trip", 2);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 2);
        // Negative y velocity: a fling up, off the top of the desk.
        TiledPhoto flung = flingTopPhoto(0, -20000);
        File file = new File(flung.getFilePath());
        waitForMessage("Moved to the recycle bin");
        assertFalse(file.exists());
        // The index records the original path after a "|".
        assertTrue(binIndex().contains("|" + file.getPath()));
        assertEquals(1, BIN.list((d, n) -> n.endsWith(".png")).length);
        // One of the two photos stays on the desk.
        assertEquals(1, pileSize(desk));
    }

    @Test
    public void flingUpOnTheBinDeskDeletesForGood() throws Exception {
        binDeskAfterRecyclingOneOf(1);
        flingTopPhoto(0, -20000);
        waitUntil("bin emptied", () -> BIN.list((d, n) -> n.endsWith(".png")).length == 0);
        // Album files are named img0.png onward, so the message names the first one.
        waitForMessage("img0.png deleted");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the thumbnail that the media store serves
    public void withTheBinOffAConfirmationAsksAndLaterRequestsWait() throws Exception {
        // commit writes synchronously, so the setting holds before start reads it.
        ImPile.getPrefs().edit().putBoolean("pref_enableRecycleBin", false).commit();
        File trip = album("DCIM/Trip", 3);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 3);
        TiledPhoto first = flingTopPhoto(0, -20000);
        waitUntil("dialog", () -> activity.deleteDialog != null && activity.deleteDialog.getDialog() != null);
        ImageView thumbnail = (ImageView) activity.deleteDialog.getDialog().findViewById(R.id.modalDlgImageView);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The thumbnail is drawn from the 64 px wide test image.
        assertEquals(64, thumbnail.getDrawable().getIntrinsicWidth());
        // Two more flings while the dialog is open; they queue behind it rather than opening
        // dialogs of their own.
        TiledPhoto second = flingTopPhoto(0, -20000);
        TiledPhoto third = flingTopPhoto(0, -20000);
        waitUntil("later requests wait", () -> activity.deleteQueue.size() == 2);
        // Cancel keeps the file, puts the photo back and shows the next request.
        activity.deleteDialog.getDialog().findViewById(R.id.modalDlgCancelButton).performClick();
        // Waits for a decoded photo with the first file's path: the cancelled photo comes back as
        // a pile entry, matched by path.
        waitUntil("first back on the desk", () -> onGl(() -> desk.pile.stream()
                .anyMatch(p -> p.decoded && first.getFilePath().equals(p.getFilePath()))));
        assertTrue(new File(first.getFilePath()).exists());
        assertDialogAsksFor(second);
        // OK deletes it and the last request comes next.
        activity.deleteDialog.getDialog().findViewById(R.id.modalDlgOkButton).performClick();
        waitUntil("deleted", () -> !new File(second.getFilePath()).exists());
        assertDialogAsksFor(third);
    }

    private void assertDialogAsksFor(TiledPhoto photo) {
        // Waits until the dialog text reads "Delete <name>?" for this photo, since the next
        // request appears only after the previous dialog closes.
        waitUntil("dialog for " + photo.getFilePath(), () -> activity.deleteDialog.getDialog() != null
                && ("Delete " + new File(photo.getFilePath()).getName() + "?").equals(((TextView) activity.deleteDialog
                .getDialog().findViewById(R.id.modalDlgTextView)).getText().toString()));
    }

    private Desktop leftDeskOn(File dir) {
        // Finds the album by its folder path in the album list, then opens it on the left desk on
        // the GL thread.
        SortablePhoto item = ImPile.getInstance().helper.getItem(ImPile.getInstance().helper.indexOfPath(dir.getPath()));
        Desktop left = PileRenderer.currentDesk.getLeft();
        gl(() -> left.openBucket(item, false));
        return left;
    }

    @Test
    public void flingLeftCopiesOrMovesIntoTheLeftDesksAlbum() throws Exception {
        File trip = album("DCIM/Trip", 3);
        File best = album("DCIM/Best", 1);
        start();
        waitUntil("albums", () -> ImPile.getInstance().helper.getItemCount() == 2);
        // The left desk holds Best before Trip opens on the current desk, so a left fling has a
        // target album.
        Desktop left = leftDeskOn(best);
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 3);
        gl(() -> PileRenderer.onButtonAction(0)); // copy mode
        // Negative x velocity: a fling left, into the left desk's album.
        TiledPhoto copied = flingTopPhoto(-20000, 0);
        String name = new File(copied.getFilePath()).getName();
        waitUntil("copied", () -> new File(best, name).exists());
        // Copy mode leaves the source file in place.
        assertTrue(new File(copied.getFilePath()).exists());
        waitForMessage("Copied");

        gl(() -> PileRenderer.showDesk(desk));
        waitForPile(desk, 3);
        gl(() -> PileRenderer.onButtonAction(0)); // move mode
        TiledPhoto moved = flingTopPhoto(-20000, 0);
        File movedFile = new File(moved.getFilePath());
        waitUntil("moved", () -> new File(best, movedFile.getName()).exists() && !movedFile.exists());
        waitForMessage("Moved");
        // Best's one photo plus the copy plus the moved file makes three on the left desk.
        waitUntil("both on the left desk", () -> pileSize(left) == 3);
    }

    @Test
    public void aDeskWithoutAlbumAsksForOneAndCancelPutsThePhotoBack() throws Exception {
        File trip = album("DCIM/Trip", 2);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 2);
        // A fling right toward the right desk, which has no album, slides to it and asks for one.
        TiledPhoto flung = flingTopPhoto(20000, 0);
        waitUntil("album asked for", () -> activity.forcedSelection);
        assertEquals(desk.getRight(), PileRenderer.currentDesk);
        activity.onCancelForcedAlbumSelection(null);
        waitUntil("photo back", () -> onGl(() -> desk.pile.stream()
                .anyMatch(p -> p.decoded && p.isIdle() && flung.getFilePath().equals(p.getFilePath()))));
        assertTrue(new File(flung.getFilePath()).exists());
        // Back on desk 0, it lies where it lay before the fling, inside the screen.
        gl(() -> PileRenderer.showDesk(desk));
        waitForPile(desk, 2);
        // deskOffset 0 means the slide back has finished, so the matrix read next is the resting
        // position.
        waitUntil("desk 0 at rest", () -> onGl(() -> PileRenderer.currentDesk == desk && PileRenderer.deskOffset == 0f));
        float[] m = onGl(() -> desk.pile.stream().filter(p -> flung.getFilePath().equals(p.getFilePath()))
                .findFirst().get().getMatrix().clone());
        // Within half the desk size of the centre on each axis, so the photo lies on the screen.
        assertTrue("x " + m[12], Math.abs(m[12]) < Desktop.deskWidth / 2);
        assertTrue("y " + m[13], Math.abs(m[13]) < Desktop.deskHeight / 2);
    }

    @Test
    public void swipeDownDealsTheNextBatchAndSwipeUpBringsThePreviousBack() throws Exception {
        // The preference is stored as a string, so "2" is written rather than an int.
        ImPile.getPrefs().edit().putString("pref_initialPhotoCount", "2").commit();
        File trip = album("DCIM/Trip", 4);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 2);
        List<String> first = onGl(() -> desk.pile.stream().map(TiledPhoto::getFilePath).collect(java.util.stream.Collectors.toList()));
        gl(() -> {
            // Outside the middle of the desk, where no photo lies.
            PileRenderer.onTouchDown(540, 150);
            PileRenderer.onTouchUp(540, 1800);
        });
        // Only decoded, idle, non-failed photos count, so photos still flying out of the old batch
        // do not make the check fail.
        waitUntil("next batch", () -> onGl(() -> desk.pile.stream()
                .filter(p -> p.decoded && p.isIdle() && !p.isFailed()).noneMatch(p -> first.contains(p.getFilePath())))
                && pileSize(desk) == 2);
        gl(() -> {
            // The reverse swipe, bottom to top, brings back the first batch.
            PileRenderer.onTouchDown(540, 1800);
            PileRenderer.onTouchUp(540, 150);
        });
        waitUntil("previous batch", () -> onGl(() -> desk.pile.stream()
                .filter(p -> p.decoded && p.isIdle() && !p.isFailed()).allMatch(p -> first.contains(p.getFilePath())))
                && pileSize(desk) == 2);
    }

    @Test
    public void flingOntoTheBinDeskRecyclesAndFromItRestoresIntoTheAlbum() throws Exception {
        File trip = album("DCIM/Trip", 2);
        start();
        Desktop left = PileRenderer.currentDesk.getLeft();
        // The left desk switches to the bin before Trip opens, so the left fling below goes to the
        // bin.
        gl(left::openBin);
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 2);
        TiledPhoto flung = flingTopPhoto(-20000, 0);
        File file = new File(flung.getFilePath());
        waitForMessage("Moved to the recycle bin");
        assertFalse(file.exists());
        waitForPile(left, 1);

        gl(() -> PileRenderer.showDesk(left));
        waitUntil("bin desk shown", () -> PileRenderer.currentDesk == left);
        // A fling right from the bin desk restores the file into its album: the bin desk empties
        // and the Trip desk has two again.
        flingTopPhoto(20000, 0);
        waitForMessage("Restored");
        assertTrue(file.exists());
        waitForPile(left, 0);
        waitForPile(desk, 2);
    }

    @Test
    public void aPhotoTheBinCannotTakeAsksToBeDeletedForGood() throws Exception {
        File trip = album("DCIM/Trip", 1);
        // A plain file at the bin folder's path means the folder cannot be made there.
        assertTrue(BIN.createNewFile()); // a file where the bin folder would go
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 1);
        TiledPhoto flung = flingTopPhoto(0, -20000);
        waitUntil("dialog", () -> activity.deleteDialog != null && activity.deleteDialog.getDialog() != null);
        TextView text = (TextView) activity.deleteDialog.getDialog().findViewById(R.id.modalDlgTextView);
        assertEquals("img0.png cannot go to the recycle bin. Delete it permanently?", text.getText().toString());
        // Only asking: the file stays until the user confirms.
        assertTrue(new File(flung.getFilePath()).exists());
    }
}
