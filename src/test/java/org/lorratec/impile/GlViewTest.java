/*
 * Tests a GlSurfaceView driven by a Recorder renderer, feeding surface events by hand through
 * Robolectric's fake holder, then tapping the glass ring. The first test checks the order of the
 * first callbacks and that every callback runs on one thread that is not the main thread. It then
 * checks that a pause holds back frames and queued events until resume, and that each new surface
 * gets a fresh config pass. The second test taps the ring's dot to open it, then taps sector 0
 * twice to switch between copy and move mode.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

public class GlViewTest extends AppTestBase {

    /** Records what the GL thread calls, and on which thread. */
    static final class Recorder implements RenderCallbacks {
        /**
         * Labels in arrival order; the first test reads positions in it, so order is part of what
         * it checks.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * One entry at the end proves every callback came from a single thread.
         */
        final Set<Thread> threads = new java.util.HashSet<>();

        /**
         * Synchronized because the GL thread writes while the test thread reads through count.
         */
        private synchronized void record(String call) {
            calls.add(call);
            threads.add(Thread.currentThread());
        }

        synchronized int count(String call) {
            // Counts exact label matches, so "changed 64x32" and "changed 32x64" stay apart.
            return (int) calls.stream().filter(call::equals).count();
        }

        @Override public void onSurfaceCreated() { record("created"); }
        @Override public void onSurfaceChanged(int width, int height) { record("changed " + width + "x" + height); }
        /**
         * Sizes are joined with no separator: a 5/6/5 config records as "egl 565".
         */
        @Override public void onEglEvent(EglConfig config) { record("egl " + config.redSize + config.greenSize + config.blueSize); }
        @Override public void onPauseRender() { record("pause"); }
        @Override public void onDrawFrame() { record("draw"); }
        @Override public void onSurfaceDestroyed() { record("destroyed"); }
    }

    @Test
    public void glThreadRunsTheRendererCyclePausesAndResumes() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GlSurfaceView view = new GlSurfaceView(host);
        view.setEGLContextClientVersion(2);
        view.setEGLConfigChooser(new Rgb565ConfigChooser(view, 8, 8, 8, 8, true));
        Recorder renderer = new Recorder();
        view.setRenderer(renderer);
        view.setRenderMode(0);
        FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        // The view is attached before any surface event is fed, as a real window would do it.
        root.addView(view);

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy so that a callback adding or removing holder callbacks during
        // dispatch cannot throw ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Width 64 and height 32 reach the renderer as "changed 64x32".
        holder.emitSurfaceChanged(1, 64, 32);
        waitUntil("first frame", () -> renderer.count("draw") >= 1);
        // The stand-in answers the minimums asked, 5/6/5; the first pass runs in this order.
        assertEquals(List.of("egl 565", "changed 64x32", "created", "draw"), renderer.calls.subList(0, 4));
        Thread[] glThread = new Thread[1];
        // A queued event runs on the GL thread, so it captures that thread for the checks below;
        // the array is a mutable slot the lambda may write.
        view.queueEvent(() -> glThread[0] = Thread.currentThread());
        waitUntil("event run", () -> glThread[0] != null);
        // Equality with a one-element set means no callback ran on any other thread.
        assertEquals(Set.of(glThread[0]), renderer.threads);
        assertNotSame(Looper.getMainLooper().getThread(), glThread[0]);

        view.pauseRendering();
        // Checked with no wait, so onPauseRender is recorded before pauseRendering returns.
        assertEquals(1, renderer.count("pause"));
        int frames = renderer.count("draw");
        // A render request and an event queued while paused must both wait: 300 ms of idling adds
        // no frame and runs no event.
        view.requestRender();
        boolean[] ran = new boolean[1];
        view.queueEvent(() -> ran[0] = true);
        this.host.idleFor(300);
        assertEquals(frames, renderer.count("draw"));
        assertFalse(ran[0]);
        assertFalse(view.hasSurfaceReady());

        // Resume runs the held event and recreates the surface, so "created" reaches 2 and the
        // config pass repeats.
        view.resumeRendering();
        waitUntil("event after resume", () -> ran[0]);
        assertEquals(2, renderer.count("created"));
        view.requestRender();
        // Needs at least two frames beyond the count before the pause, one more than a single
        // frame after resume.
        waitUntil("frame after resume", () -> renderer.count("draw") > frames + 1);
        assertEquals(2, renderer.count("egl 565"));

        // The surface goes before the pause: the pause releases the context all the same, and the
        // next surface comes with a new one.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        // Pause and resume with no surface; the surface created afterwards must still trigger a
        // third config pass.
        view.pauseRendering();
        view.resumeRendering();
        int drawn = renderer.count("draw");
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(1, 64, 32);
        waitUntil("frame on the new surface", () -> renderer.count("draw") > drawn);
        assertEquals(3, renderer.count("egl 565"));

        root.removeView(view);
        // Read right after removeView, so onSurfaceDestroyed has run by the time the view is
        // detached.
        assertEquals("destroyed", renderer.calls.get(renderer.calls.size() - 1));
    }

    /**
     * Down and up at the same point 30 ms apart on the glass ring: a tap, not a drag.
     */
    private void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.glassRing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.glassRing.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapOnTheDotOpensTheRingAndASectorRunsItsAction() {
        start();
        // Half the button size is the dot's radius, so the centre lies radius plus margin in from
        // the right and bottom edges; a 96 px button with a 16 px margin puts it 64 px in.
        int size = activity.getResources().getDimensionPixelSize(R.dimen.glass_button_size) / 2;
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.glass_button_margin);
        float cx = activity.glassRing.getWidth() - (size + margin);
        float cy = activity.glassRing.getHeight() - (size + margin);
        // Menu state 1 before the tap; the ring counts as open once it reads 2.
        assertEquals(1, (int) onGl(PileRenderer::getMenuState));
        touch(cx, cy);
        waitUntil("ring open", () -> onGl(PileRenderer::getMenuState) == 2);
        // Sector 0 lies from 12 to 2 o'clock: copy/move mode.
        float r = (activity.getResources().getDimensionPixelSize(R.dimen.glass_button_dot_radius)
                + activity.getResources().getDimensionPixelSize(R.dimen.glass_button_cir_radius)) / 2f;
        // r is midway between dot and ring radius. The offset (0.5, −0.866)·r is 30° clockwise
        // from straight up, since sin 30° = 0.5 and cos 30° ≈ 0.866, which is 1 o'clock. Screen y
        // grows downward, hence the minus.
        touch(cx + r * 0.5f, cy - r * 0.866f);
        waitForMessage("Copy mode");
        assertTrue(PileRenderer.copyMode);
        // The ring stays open; straight above the centre, on its whole pixel column, is sector 0.
        touch(cx, cy - r);
        // The same sector toggles, so a second hit switches back.
        waitForMessage("Move mode");
        assertFalse(PileRenderer.copyMode);
    }
}
