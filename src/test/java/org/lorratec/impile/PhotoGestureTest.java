/*
 * Tests photo gestures by calling PileRenderer's touch, tap, transform and button handlers on the
 * GL thread through gl and onGl, then reading pile state there. A photo's screen point is found
 * from its matrix on a 1080×1920 screen. x is 540 plus m[12]/pixelSize; y is 960 minus
 * m[13]/pixelSize, because desk y grows upward. The tests cover raising a touched photo to the
 * top, a fling down and undo, drag, fit, pinch and tile loading on a large image. The last test
 * checks that an interrupted wait in BitmapPool neither spins nor loses the interrupt.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.junit.Test;

public class PhotoGestureTest extends AppTestBase {

    @Test
    public void touchSelectsThePhotoAndBringsItToTheTop() throws Exception {
        File trip = album("DCIM/Trip", 3);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 3);
        // Index 0 is the bottom of the pile; the last index is the top.
        TiledPhoto bottom = onGl(() -> desk.pile.get(0));
        // The others move away, so that the bottom photo is the only one under its centre.
        gl(() -> {
            for (int i = 1; i < desk.pile.size(); i++) {
                // Shifts every other photo 3 desk units right, clear of the bottom photo's centre.
                desk.pile.get(i).position.x += 3;
            }
            // Asks for a frame so the moved positions are drawn; the 600 ms idle below lets it
            // happen.
            PileRenderer.surfaceView.requestRender();
        });
        host.idleFor(600);
        // Converts the photo's translation to pixels, e.g. m[12] = 0.2 with pixelSize 0.001 gives
        // x = 540 + 200 = 740.
        gl(() -> PileRenderer.onTouchDown(1080 / 2f + bottom.getMatrix()[12] / PileRenderer.pixelSize,
                1920 / 2f - bottom.getMatrix()[13] / PileRenderer.pixelSize));
        assertSame(bottom, onGl(() -> PileRenderer.selectedPhoto));
        // Selection also moves the photo to the last index, the top.
        assertSame(bottom, onGl(() -> desk.pile.get(desk.pile.size() - 1)));
    }

    @Test
    public void flingDownLeavesThePileAndUndoBringsItBack() throws Exception {
        File trip = album("DCIM/Trip", 6);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 5);
        host.idleFor(600);
        // Large positive y velocity: a fling downward, off the desk.
        TiledPhoto flung = flingTopPhoto(0, 20000);
        waitUntil("photo gone", () -> onGl(() -> !desk.pile.contains(flung)));
        // With six files and five shown, the pile returns to five once the flung photo is gone.
        waitForPile(desk, 5);
        // Button action 3 returns the flung photo, making six.
        gl(() -> PileRenderer.onButtonAction(3));
        waitForPile(desk, 6);
        // Matched by file path, since the returned photo need not be the same object.
        assertTrue(onGl(() -> desk.pile.stream().anyMatch(p -> flung.getFilePath().equals(p.getFilePath()))));
    }

    /**
     * The length of the matrix's first column is the uniform scale at any rotation: scale s turned
     * by θ gives (s cos θ, s sin θ), whose length is s.
     */
    private static float scaleOf(TiledPhoto photo) {
        float[] m = photo.getMatrix();
        return (float) Math.hypot(m[0], m[1]);
    }

    @Test
    public void dragMovesATapFitsAndTwoFingersTransformAndZoomLoadsTiles() throws Exception {
        File dir = new File(STORAGE, "DCIM/Big");
        dir.mkdirs();
        // 2048×1536 with a preview sample size of 4 gives a 512×384 preview.
        image(new File(dir, "big.png"), 0xFF3366CC, 2048, 1536);
        host.scan(dir);
        File other = album("DCIM/Other", 1);
        // Baseline taken before anything is decoded; tile memory must return exactly to it.
        int memory = TiledPhoto.usedMemory;
        start();
        Desktop desk = openAlbum(dir);
        waitForPile(desk, 1);
        TiledPhoto photo = touchTopPhoto();
        assertEquals(4, photo.previewSampleSize);
        float x = onGl(() -> photo.position.x);
        // A 96 px drag moves the photo 96 × pixelSize desk units.
        gl(() -> PileRenderer.onTouchMove(96, 0));
        assertEquals(x + 96 * PileRenderer.pixelSize, onGl(() -> photo.position.x), 1e-4f);

        float small = onGl(() -> scaleOf(photo));
        // The first tap fits the photo to more than twice its scale; the second returns it to the
        // starting scale.
        gl(PileRenderer::onSingleTap);
        waitUntil("fitted", () -> onGl(() -> scaleOf(photo)) > small * 2);
        gl(PileRenderer::onSingleTap);
        waitUntil("back", () -> Math.abs(onGl(() -> scaleOf(photo)) - small) < 1e-4f);

        // Two fingers spread around the photo's centre.
        gl(() -> {
            float cx = 1080 / 2f + photo.getMatrix()[12] / PileRenderer.pixelSize;
            float cy = 1920 / 2f - photo.getMatrix()[13] / PileRenderer.pixelSize;
            PileRenderer.onTransform(30, 3, cx, cy, 0, 0);
        });
        host.idleFor(100);
        gl(PileRenderer::endTransform);
        host.idleFor(300);
        // The final scale must be three times the start, within 1%, matching the factor 3 passed
        // to onTransform.
        assertEquals(small * 3, onGl(() -> scaleOf(photo)), small * 0.01f);
        waitUntil("tiles loaded", () -> onGl(() -> {
            for (int[] row : photo.tileStates) {
                for (int state : row) {
                    if (state > 0 && state < 4) {
                        return true;
                    }
                }
            }
            return false;
        }));

        // Another album replaces the photo: the memory of its tiles is given back.
        waitUntil("no tile in flight", () -> onGl(() -> Arrays.stream(photo.tileStates).flatMapToInt(Arrays::stream).allMatch(t -> t < 0x80)));
        openAlbum(other);
        waitUntil("tile memory given back", () -> TiledPhoto.usedMemory == memory);
    }

    @Test
    public void anInterruptedWaitForAPooledBitmapWaitsWithoutSpinningAndKeepsTheInterrupt() throws Exception {
        // Four acquires take what the pool holds, so a fifth has to wait for release.
        BitmapPool pool = new BitmapPool(0, 0, 0, Bitmap.Config.RGB_565);
        for (int i = 0; i < 4; i++) {
            pool.acquire(7, 1);
        }
        boolean[] interrupted = new boolean[1];
        Thread waiter = new Thread(() -> {
            // The interrupt is set before acquire, so the wait starts interrupted and must neither
            // spin nor return at once.
            Thread.currentThread().interrupt();
            pool.acquire(7, 1);
            interrupted[0] = Thread.interrupted();
        });
        waiter.start();
        Thread.sleep(600);
        // Thread CPU time is in nanoseconds; dividing by 1,000,000 gives ms. Under 300 ms in a 600
        // ms sleep means the thread mostly blocked.
        long cpuMillis = ManagementFactory.getThreadMXBean().getThreadCpuTime(waiter.getId()) / 1000000;
        assertTrue("busy for " + cpuMillis + " ms", cpuMillis < 300);
        // The release lets the waiting acquire return.
        pool.release(29);
        waiter.join(5000);
        // Thread.interrupted read true, so acquire left the interrupt flag set.
        assertTrue(interrupted[0]);
    }
}
