/*
 * Host stand-in for the device's media scanner (test scope only): MediaScannerConnection.scanFile
 * indexes the given files into the media store stand-in (HostMediaStore.scan), then answers the
 * callback as the scanner would. Listed in robolectric.properties.
 */
package org.lorratec.impile.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class HostMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            HostMediaStore.scan(new File(path));
            if (callback != null) {
                // Synchronous, with a null Uri; the platform calls back later with the scanned
                // row's Uri.
                callback.onScanCompleted(path, (Uri) null);
            }
        }
    }
}
