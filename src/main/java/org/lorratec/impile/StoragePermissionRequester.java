/*
 * Runnable that asks for WRITE_EXTERNAL_STORAGE through ActivityCompat; the answer arrives in the
 * activity's onRequestPermissionsResult with request code 31.
 */
package org.lorratec.impile;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

final class StoragePermissionRequester implements Runnable {
    private MainActivity activity;

    StoragePermissionRequester(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(activity, permissions, 31);
    }
}
