/*
 * The host's part of running the app under Robolectric (test scope only), as a device and its user
 * would do it: a folder of this machine becomes the primary storage volume, the media store
 * stand-in is registered, MainActivity starts from the launcher intent, the storage permission is
 * answered, and the GL view's surface callbacks are fired with the window size (Robolectric's
 * surface holder never fires them).
 */
package org.lorratec.impile.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.lorratec.impile.GlSurfaceView;
import org.lorratec.impile.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StorageVolumeBuilder;

public final class Host {
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    public final File storage;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    /** Makes storage the device's primary volume and registers the media store stand-in. */
    public Host(File storage) {
        this.storage = storage;
        storage.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                storage, "Host storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build());
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }

    /** Starts MainActivity as the launcher does, with the given intent (null: the launcher's). */
    public MainActivity launch(Intent intent) {
        return launch(intent, null);
    }

    /** Starts MainActivity again with the state the system kept of the last one (null: none). */
    public MainActivity launch(Intent intent, android.os.Bundle savedState) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller = savedState != null ? controller.setup(savedState) : controller.setup();
        activity = controller.get();
        return activity;
    }

    /** The permission request comes 2 s after the start; the user taps Allow. */
    public void allowStorage() {
        // The answer is fixed: request code 31 and only WRITE_EXTERNAL_STORAGE, though both
        // permissions are granted. A device replies with the code and permissions of the app's own
        // request, which this call does not read.
        idleFor(2100);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(31, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The window system announces the GL view's surface; returns once the first frame is drawn. */
    public void surfaceUp() {
        GlSurfaceView view = (GlSurfaceView) findGlView(activity.getWindow().getDecorView());
        holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(1, WIDTH, HEIGHT);
        waitFor(view::hasSurfaceReady, 10000);
        onGlThread(view, () -> { });
    }

    /** Runs task on the GL thread after what is queued there, and waits for it. */
    public void onGlThread(GlSurfaceView view, Runnable task) {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        view.queueEvent(() -> {
            task.run();
            done.set(true);
        });
        waitFor(done::get, 10000);
    }

    private static View findGlView(View view) {
        if (view instanceof android.view.SurfaceView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findGlView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user leaves the app: the activity stops, its surface and window go, and it is destroyed. */
    public void close() {
        if (controller == null) {
            return;
        }
        controller.pause().stop();
        if (holder != null) {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
        // The window goes: the GL view is detached, which ends its GL thread.
        View glView = findGlView(activity.getWindow().getDecorView());
        if (glView != null) {
            ((android.view.ViewGroup) glView.getParent()).removeView(glView);
        }
        controller.destroy();
    }

    /** The media scanner indexes files the user put on the device (a folder: its images). */
    public void scan(File file) {
        HostMediaStore.scan(file);
    }

    /** Runs the main looper for ms of its clock, letting the app's own threads work meanwhile. */
    public void idleFor(long ms) {
        // The main looper advances in 50 ms steps, with 5 ms of real sleep between them for the
        // app's threads, so ms rounds up to a multiple of 50. For example, 2100 gives 42 steps,
        // and 30 gives one step of 50.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause(5);
        }
    }

    /** Runs the main looper until condition holds; false after timeoutMs of real time. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The timeout is real time, not looper time. Each round moves the looper clock 50 ms but
        // sleeps only 20 ms, so a 10000 ms wait can carry the clock well past 10 s.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            pause(20);
        }
        return false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The window as the device's screen shows it. */
    public Bitmap screenshot() {
        View root = activity.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
