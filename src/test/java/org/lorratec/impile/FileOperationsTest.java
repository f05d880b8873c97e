/*
 * Hands FileTask operations straight to the worker through Desktop.enqueue and checks the files,
 * media store rows and recycle bin index they leave behind. Each call builds a Result whose run()
 * marks it as delivered; the run helper enqueues the task, polls for that flag, and the test then
 * reads the code, message or result object. As the assertions show, op 0 copies, 1 moves, 3
 * deletes, 4 recycles, 5 restores, 6 empties the bin and 7 reports bin properties, and code 0
 * means success.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The worker's file operations, as the app hands them over with Desktop.enqueue. */
public class FileOperationsTest extends AppTestBase {

    /**
     * The bin folder at the storage root, holding recycled files and the .trash_db index.
     */
    private static final File BIN = new File(STORAGE, ".ImPile_trash");

    static final class Result extends OperationResult {
        /**
         * Volatile because the flag is set by whatever thread delivers the result and read by the
         * polling test thread.
         */
        volatile boolean delivered;

        @Override
        public void run() {
            delivered = true;
        }
    }

    private Result run(File src, File dst, int op) {
        Result result = new Result();
        Desktop.enqueue(new FileTask(src, dst, op, result, 101));
        // The result is only known to be ready once its run() has been called, so the delivered
        // flag is polled.
        waitUntil("result of op " + op, () -> result.delivered);
        return result;
    }

    private boolean indexed(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=?",
                new String[] {file.getPath()}, null)) {
            // Exactly one row for the path counts as indexed; zero rows means the media store
            // entry is gone.
            return c.getCount() == 1;
        }
    }

    private String binIndex() throws Exception {
        return new String(Files.readAllBytes(new File(BIN, ".trash_db").toPath()), "UTF-8");
    }

    @Test
    public void recycledPhotoGoesBackToItsFolder() throws Exception {
        File trip = album("DCIM/Trip", 1);
        File photo = new File(trip, "img0.png");
        start();
        // Recycling returns the new bin file's path as its message; its index line begins with
        // that name and ends with the original path.
        Result recycled = run(photo, null, 4);
        assertEquals(0, recycled.getCode());
        File binFile = new File(recycled.getMessage());
        assertEquals(BIN, binFile.getParentFile());
        assertTrue(binFile.exists());
        assertFalse(photo.exists());
        assertFalse(indexed(photo));
        assertTrue(binIndex().contains(binFile.getName() + "|"));
        assertTrue(binIndex().contains("|" + photo.getPath() + "\n"));

        Result restored = run(binFile, null, 5);
        assertEquals(0, restored.getCode());
        assertEquals(photo.getPath(), restored.getMessage());
        assertTrue(photo.exists());
        assertTrue(indexed(photo));
        // Restoring the same bin file a second time gives code 10, because the file has already
        // left the bin.
        assertEquals(10, run(binFile, null, 5).getCode());
    }

    @Test
    public void deleteRemovesFileAndRowAndFailsOnAMissingFile() throws Exception {
        File photo = new File(album("DCIM/Trip", 1), "img0.png");
        start();
        assertEquals(0, run(photo, null, 3).getCode());
        assertFalse(photo.exists());
        assertFalse(indexed(photo));
        // Deleting a file that no longer exists gives code 1.
        assertEquals(1, run(photo, null, 3).getCode());
    }

    @Test
    public void copyAndMoveTakeTheNextFreeNameAndRefuseTheSameFolder() throws Exception {
        File trip = album("DCIM/Trip", 2);
        File best = album("DCIM/Best", 1);
        start();
        // Best already has img0.png, so the copy gets another name; the moved img1 keeps its name
        // because Best has no file called that.
        Result copy = run(new File(trip, "img0.png"), best, 0);
        assertEquals(0, copy.getCode());
        File copied = new File(copy.getMessage());
        assertEquals(best, copied.getParentFile());
        assertFalse(copied.getName().equals("img0.png"));
        assertTrue(copied.exists() && new File(best, "img0.png").exists() && new File(trip, "img0.png").exists());
        assertTrue(indexed(copied));

        Result move = run(new File(trip, "img1.png"), best, 1);
        assertEquals(0, move.getCode());
        assertEquals(new File(best, "img1.png").getPath(), move.getMessage());
        assertFalse(new File(trip, "img1.png").exists());
        assertTrue(indexed(new File(best, "img1.png")));
        assertFalse(indexed(new File(trip, "img1.png")));

        // Copying into the file's own folder is refused with code 9.
        assertEquals(9, run(new File(trip, "img0.png"), trip, 0).getCode());

        // A name without an extension takes the counter at its end.
        Files.copy(new File(trip, "img0.png").toPath(), new File(trip, "scan").toPath());
        Files.copy(new File(trip, "img0.png").toPath(), new File(best, "scan").toPath());
        assertEquals(new File(best, "scan (2)").getPath(), run(new File(trip, "scan"), best, 0).getMessage());
    }

    /** Walks a cursor as callers do, until after its last row and back before its first; at most 9 steps. */
    private static int[] walk(Cursor c) {
        int[] rows = new int[2];
        // Each loop stops at 9 rows, so a cursor that never reaches its end fails the count
        // instead of hanging.
        for (c.moveToFirst(); !c.isAfterLast() && rows[0] < 9; c.moveToNext()) {
            // The data column is read on every row, so the cursor must expose it.
            c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
            rows[0]++;
        }
        for (c.moveToLast(); !c.isBeforeFirst() && rows[1] < 9; c.moveToPrevious()) {
            rows[1]++;
        }
        return rows;
    }

    @Test
    public void binPropertiesCountAndSizeAndEmptying() throws Exception {
        File trip = album("DCIM/Trip", 2);
        long bytes = new File(trip, "img0.png").length() + new File(trip, "img1.png").length();
        start();
        run(new File(trip, "img0.png"), null, 4);
        run(new File(trip, "img1.png"), null, 4);
        // Op 7 returns a long array of file count and total bytes: 2 files whose sizes add up to
        // the two album images.
        assertArrayEquals(new long[] {2, bytes}, (long[]) run(null, null, 7).getResult());
        // A FileCursor over the bin records must walk 2 rows both ways, and none once the bin is
        // emptied.
        assertArrayEquals(new int[] {2, 2}, walk(new FileCursor(FileHelper.getAllRecords())));
        // Emptying removes the bin folder itself, after which properties report 0 files and 0
        // bytes.
        assertEquals(0, run(null, null, 6).getCode());
        assertFalse(BIN.exists());
        assertArrayEquals(new int[] {0, 0}, walk(new FileCursor(FileHelper.getAllRecords())));
        assertArrayEquals(new long[] {0, 0}, (long[]) run(null, null, 7).getResult());
    }

    @Test
    public void theBinKeepsTheNewestWhenFullAndCompactsALargeIndex() throws Exception {
        File trip = album("DCIM/Trip", 3);
        start();
        BIN.mkdirs();
        try (PrintWriter index = new PrintWriter(new File(BIN, ".trash_db"), "UTF-8")) {
            for (int i = 0; i < 10000; i++) { // over 256 KiB
                index.println(RecycleRecord.create("gone" + i + ".png", "/nowhere/with|bar/" + i + ".png", i));
            }
        }
        run(new File(trip, "img0.png"), null, 4);
        // After one more recycle, only the new file's line remains, so records for files absent
        // from the bin are dropped when the large index is rewritten.
        assertEquals(1, binIndex().split("\n").length);

        // With the reserve at 0, the bin ends up holding only the newest file and its line, as the
        // checks below show; the reserve is set back to 5 afterwards.
        FileHelper.setReservePercent(0);
        run(new File(trip, "img1.png"), null, 4);
        String newest = run(new File(trip, "img2.png"), null, 4).getMessage();
        assertEquals(1, BIN.list((d, n) -> n.endsWith(".png")).length);
        assertTrue(new File(newest).exists());
        assertTrue(binIndex().startsWith(new File(newest).getName() + "|"));
        assertEquals(1, binIndex().split("\n").length);
        FileHelper.setReservePercent(5);
    }

    @Test
    public void recordLineKeepsAnyPathAndRefusesOtherLines() {
        // A round trip through create and parse keeps a path that contains a bar, and toString
        // writes the same line that create makes.
        RecycleRecord record = RecycleRecord.parse(RecycleRecord.create("a.png", "/x/b|c.png", 42));
        assertEquals("a.png", record.getName());
        assertEquals("/x/b|c.png", record.getOriginalPath());
        assertEquals(42, record.getDeletedTime());
        assertEquals(RecycleRecord.create("a.png", "/x/b|c.png", 42), record.toString());
        assertNull(RecycleRecord.parse("no record"));
        // The record deleted at 42 compares above the one deleted at 43, so later deletions sort
        // first.
        assertTrue(record.compareTo(RecycleRecord.parse(RecycleRecord.create("b.png", "/y", 43))) > 0);
    }
}
