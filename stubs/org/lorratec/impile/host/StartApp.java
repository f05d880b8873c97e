/*
 * The start example (test scope only): the host's part of starting ImPile under Robolectric, and
 * no more. The folder given as -Dstorage becomes the device's storage (its images are indexed as a
 * media scanner would), the app starts from the launcher, the user allows storage access, the GL
 * surface comes up, the main looper runs for a while, and the window is written as a PNG to
 * -Dscreenshot. Run it with the command in the README.
 */
package org.lorratec.impile.host;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Views are drawn for the screenshot by Robolectric's native graphics.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File storage = new File(System.getProperty("storage", "target/device-storage")).getAbsoluteFile();
        File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        Host host = new Host(storage);
        scanAll(host, storage);
        host.launch(null);
        host.allowStorage();
        host.surfaceUp();
        host.idleFor(Long.getLong("seconds", 5) * 1000);
        Bitmap screen = host.screenshot();
        screenshot.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(screenshot)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("ImPile ran on " + storage + "; screenshot: " + screenshot);
        host.close();
    }

    private static void scanAll(Host host, File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        host.scan(dir);
        for (File child : children) {
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                scanAll(host, child);
            }
        }
    }
}
