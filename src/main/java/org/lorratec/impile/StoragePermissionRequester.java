package org.lorratec.impile;

final class StoragePermissionRequester implements Runnable {
    private MainActivity activity;

    StoragePermissionRequester(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String[] permissions = new String[1];
        permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
        android.support.v4.a.a.a(activity, permissions, 31);
    }
}
