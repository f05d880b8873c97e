/*
 * Provides the shared harness for the app tests. Setup empties the storage folder and creates a
 * Host on it. Teardown waits for the desk to come to rest, closes the host and clears every static
 * the app keeps, so the next test sees a new process. Helpers write solid-colour PNG albums and
 * register them with the media store, start the app, run code on the GL thread and poll for
 * conditions with a 30-second limit. The desk helpers build on each other: openAlbum opens a strip
 * item, touchTopPhoto and flingTopPhoto feed PileRenderer's touch entry points, and waitForPile
 * and waitForMessage wait for the visible result.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.lorratec.impile.host.Host;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test is one run of the app: a fresh device storage, the app started from the launcher with
 * the permission granted and the GL surface up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** One storage folder for the whole run: the app caches its volume roots. */
    static final File STORAGE = new File("target/host-storage").getAbsoluteFile();

    protected Host host;
    /**
     * Set by start() or by tests that call host.launch themselves; endProcess reads it to decide
     * whether to wait for the desk.
     */
    protected MainActivity activity;

    @Before
    public void newDevice() throws IOException {
        // The folder is emptied rather than given a new path, so roots the app cached in an
        // earlier test still point to it.
        deleteTree(STORAGE);
        host = new Host(STORAGE);
    }

    @After
    public void endProcess() {
        // The desk offset is read on the GL thread only when a surface is ready; the wait lasts up
        // to 5 s and its result is not asserted.
        if (activity != null && activity.glassRing != null && activity.glassRing.hasSurfaceReady()) {
            // The user leaves a desk at rest.
            host.waitFor(() -> onGl(() -> PileRenderer.deskOffset == 0f), 5000);
        }
        host.close();
        newProcess();
    }

    /** The app's process ends: its desks, media watcher and kept state go with it. */
    static void newProcess() {
        // Each static the app keeps is reset by hand, because statics outlive a test; missing one
        // would carry desks or queued work into the next test.
        Arrays.fill(Desktop.desks, null);
        PileRenderer.currentDesk = null;
        PileRenderer.copyMode = false;
        PileRenderer.deskOffset = 0;
        // The watcher is stopped before the field is dropped, so it reports no more changes.
        if (Desktop.mediaWatcher != null) {
            Desktop.mediaWatcher.stop();
            Desktop.mediaWatcher = null;
        }
        Desktop.resolver = null;
        ImPile.setBundle(null);
        // Cleared while holding the queue's own monitor, so the clear does not interleave with
        // other code that locks the queue.
        synchronized (Desktop.taskQueue) {
            Desktop.taskQueue.clear();
        }
        TiledPhoto.clearQueue();
        try {
            // pendingMessages is private and is reached by reflection; if the field is missing,
            // teardown fails with an AssertionError.
            Field messages = ImPile.class.getDeclaredField("pendingMessages");
            messages.setAccessible(true);
            ((Collection<?>) messages.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries; a
     * missing file gives null children, and a failed delete is ignored.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** A folder of the device with count images the media store knows. */
    protected File album(String path, int count) throws IOException {
        File dir = new File(STORAGE, path);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            // Each image gets its own red value, 0, 40, 80 and so on for img0, img1, img2, so the
            // files differ in content.
            image(new File(dir, "img" + i + ".png"), Color.rgb(40 * i, 100, 200));
        }
        // The whole folder is scanned once, after all its files are written.
        host.scan(dir);
        return dir;
    }

    static File image(File file, int rgb) throws IOException {
        return image(file, rgb, 64, 48);
    }

    static File image(File file, int rgb, int width, int height) throws IOException {
        // TYPE_INT_RGB stores no alpha, so the top byte of rgb is dropped from every pixel.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        // The PNG is written with the JDK's ImageIO, since the test runs on the JVM.
        ImageIO.write(img, "png", file);
        return file;
    }

    /** Starts the app as the user does and answers Allow. */
    protected MainActivity start() {
        activity = host.launch(null);
        host.allowStorage();
        host.surfaceUp();
        return activity;
    }

    protected void gl(Runnable task) {
        host.onGlThread(activity.glassRing, task);
    }

    /**
     * The value is read after gl returns, so this relies on onGlThread running the task before it
     * returns; otherwise the result would be null.
     */
    protected <T> T onGl(Supplier<T> read) {
        AtomicReference<T> value = new AtomicReference<>();
        gl(() -> value.set(read.get()));
        return value.get();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        // Fails with the given description if the condition is still false after 30 s.
        assertTrue(what, host.waitFor(condition, 30000));
    }

    /** The photos shown on a desk and not leaving it. */
    protected int pileSize(Desktop desk) {
        // Counts only photos that are decoded, idle and not failed, so photos still loading,
        // moving or broken are left out.
        return onGl(() -> (int) desk.pile.stream().filter(p -> p.decoded && p.isIdle() && !p.isFailed()).count());
    }

    /** Touches the top photo of the current desk, as PileRenderer's touch entry points receive it. */
    protected TiledPhoto touchTopPhoto() {
        waitUntil("desk at rest", () -> onGl(() -> PileRenderer.deskOffset == 0f));
        return onGl(() -> {
            Desktop desk = PileRenderer.currentDesk;
            // The top photo is the last entry of the pile list.
            TiledPhoto top = desk.pile.get(desk.pile.size() - 1);
            float[] m = top.getMatrix();
            // Elements 12 and 13 of the column-major matrix hold the photo's translation; dividing
            // by pixelSize gives pixels from the view centre, and y is subtracted because GL y
            // grows upward, so a photo at 0,0 is touched at the exact centre.
            float x = Host.WIDTH / 2f + m[12] / PileRenderer.pixelSize;
            float y = Host.HEIGHT / 2f - m[13] / PileRenderer.pixelSize;
            // A down and an up at the same point make a tap on the photo; flingTopPhoto then
            // applies its fling right after it.
            PileRenderer.onTouchDown(x, y);
            PileRenderer.onTouchUp(x, y);
            return top;
        });
    }

    /** Flings the top photo of the current desk with the given velocity in pixels per second. */
    protected TiledPhoto flingTopPhoto(float vx, float vy) {
        TiledPhoto photo = touchTopPhoto();
        gl(() -> PileRenderer.onFling(vx, vy));
        return photo;
    }

    /** Waits until the desk shows size photos, and for their fly-in to end. */
    protected void waitForPile(Desktop desk, int size) {
        // On timeout, the error reports both the counted photos and the raw pile size, which tells
        // photos still loading apart from photos that never arrived.
        if (!host.waitFor(() -> pileSize(desk) == size, 30000)) {
            throw new AssertionError("pile of " + size + ", shown " + pileSize(desk) + " of " + onGl(() -> desk.pile.size()));
        }
        host.idleFor(500);
    }

    /** Starts the app with an album of count photos, recycles the top one and shows the bin desk. */
    protected Desktop binDeskAfterRecyclingOneOf(int count) throws IOException {
        File trip = album("DCIM/Trip", count);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, count);
        // A fling upward at 20000 px/s recycles the top photo, as the message awaited next
        // confirms.
        flingTopPhoto(0, -20000);
        waitForMessage("Moved to the recycle bin");
        activity.findViewById(R.id.recycle_cardbutton).performClick();
        waitUntil("bin desk", desk::isBinMode);
        waitForPile(desk, 1);
        return desk;
    }

    /** The text of the message the desk shows now. */
    protected String message() {
        // String.valueOf turns a null text into the word null, so the comparison in waitForMessage
        // never throws.
        return onGl(() -> String.valueOf(activity.glassRing.controller.toastView.getText()));
    }

    protected void waitForMessage(String text) {
        if (!host.waitFor(() -> text.equals(message()), 30000)) {
            throw new AssertionError("message " + text + ", shown: " + message());
        }
    }

    /** Opens the album at path on the current desk as a tap in the strip does. */
    protected Desktop openAlbum(File dir) {
        waitUntil("album in the strip", () -> ImPile.getInstance().helper.indexOfPath(dir.getPath()) >= 0);
        // The index is looked up again after the wait, because the lambda cannot hand it out.
        int index = ImPile.getInstance().helper.indexOfPath(dir.getPath());
        new GalleryScrollListener(activity).onItemClick(index);
        // The current desk is captured right after the click, so the wait follows that desk even
        // if the current one changes later.
        Desktop desk = PileRenderer.currentDesk;
        waitUntil("album on the desk", () -> dir.getPath().equals(desk.getCurrentPath()));
        return desk;
    }
}
