/*
 * Covers the app's life around MainActivity: the delayed storage request and its refusal, saving
 * and restoring desks across the end of a process, window flags taken from settings, images shared
 * in with a send intent, and the rate dialog's run counting in preferences. Tests use start() from
 * AppTestBase, or call host.launch, allowStorage and surfaceUp by hand when the timing of those
 * steps is what is checked. Preferences are committed before the launch or restart that must see
 * them.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppLifecycleTest extends AppTestBase {

    @Test
    public void launcherStartShowsTheDeskAndAsksForStorageTwoSecondsLater() throws Exception {
        File trip = album("DCIM/Trip", 1);
        // Launched by hand rather than with start() so the permission request can be timed and the
        // surface brought up only after Allow.
        activity = host.launch(null);
        assertNotNull(activity.glassRing);
        assertTrue(activity.findViewById(R.id.albumsList) instanceof RecyclerView);
        assertNotNull(activity.findViewById(R.id.recycle_cardbutton));
        // After 1900 ms no permission has been asked for; 200 ms more passes the two-second mark,
        // and the write-storage request then appears.
        host.idleFor(1900);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        host.idleFor(200);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        host.allowStorage();
        // Allowing storage marks a refresh as requested; once the surface is up, the strip loads
        // Trip at index 0.
        assertTrue(ImPile.isRefreshRequested());
        host.surfaceUp();
        waitUntil("album strip loaded", () -> ImPile.getInstance().helper.indexOfPath(trip.getPath()) == 0);
    }

    @Test
    public void refusedStorageClosesTheApp() {
        activity = host.launch(null);
        host.idleFor(2100);
        // The result is delivered directly with a grant value of -1, which is
        // PackageManager.PERMISSION_DENIED, so the activity finishes and no refresh is requested.
        activity.onRequestPermissionsResult(31, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertTrue(activity.isFinishing());
        assertFalse(ImPile.isRefreshRequested());
    }

    @Test
    public void leavingAndComingBackRestoresDesksModeAndWaitingConfirmations() throws Exception {
        // With the recycle bin off, an upward fling asks for a delete confirmation instead of
        // recycling, and each desk deals only 2 photos.
        ImPile.getPrefs().edit().putBoolean("pref_enableRecycleBin", false)
                .putString("pref_initialPhotoCount", "2").commit();
        File trip = album("DCIM/Trip", 4);
        File best = album("DCIM/Best", 2);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 2);
        // Runs on the GL thread, where PileRenderer's state is changed; mode 0 turns copy mode on,
        // and the view then moves to the desk right of the current one.
        gl(() -> {
            PileRenderer.onButtonAction(0); // copy mode
            PileRenderer.showDesk(desk.getRight());
        });
        Desktop right = openAlbum(best);
        waitForPile(right, 2);
        // Index 5 is the shown index that must survive the restart, while the pile still holds 2
        // photos.
        gl(() -> right.setActiveIndex(5));
        // The first fling opens the confirmation dialog; the second, made while that dialog is
        // open, is queued in deleteQueue instead of opening another dialog.
        flingTopPhoto(0, -20000);
        waitUntil("dialog", () -> activity.deleteDialog != null && activity.deleteDialog.getDialog() != null);
        flingTopPhoto(0, -20000);
        waitUntil("waiting confirmation", () -> activity.deleteQueue.size() == 1);

        // The system stops the app, keeps its state and ends the process.
        Bundle saved = new Bundle();
        // Pause, save, close and newProcess end the process as the system does: newProcess clears
        // the static desks and renderer fields, so only the Bundle carries state into the next
        // launch.
        host.controller.pause();
        host.controller.saveInstanceState(saved);
        host.close();
        newProcess();

        // Launching with the saved Bundle must restore desk index 1 with its album and shown
        // index, the left desk's album, copy mode and the one queued confirmation.
        activity = host.launch(null, saved);
        host.surfaceUp();
        Desktop current = PileRenderer.currentDesk;
        assertEquals(1, current.index);
        assertEquals(best.getPath(), current.getCurrentPath());
        assertEquals(5, current.getShownIndex());
        assertEquals(trip.getPath(), current.getLeft().getCurrentPath());
        waitForPile(current.getLeft(), 2);
        assertTrue(PileRenderer.copyMode);
        assertEquals(1, activity.deleteQueue.size());

        // Cancel on the restored confirmation, then on the one that waited: each photo comes back
        // once, and neither was dealt again meanwhile.
        PhotoDeleteDialog dialog = (PhotoDeleteDialog) activity.getFragmentManager().findFragmentByTag("mDeleteConfirmFragment");
        waitUntil("restored dialog", () -> dialog.getDialog() != null);
        dialog.getDialog().findViewById(R.id.modalDlgCancelButton).performClick();
        // Cancelling the restored confirmation brings up the queued one in the same fragment and
        // empties the queue.
        waitUntil("waiting confirmation shown", () -> activity.deleteQueue.isEmpty() && dialog.getDialog() != null);
        dialog.getDialog().findViewById(R.id.modalDlgCancelButton).performClick();
        waitForPile(current, 2);
        // The extra second lets any repeated deal arrive before counting; two distinct paths in a
        // pile of two means no photo was added twice.
        host.idleFor(1000);
        assertEquals(2, (long) onGl(() -> current.pile.stream().map(TiledPhoto::getFilePath).distinct().count()));
        assertEquals(2, (int) onGl(() -> current.pile.size()));
    }

    @Test
    public void immersiveModeAndKeepScreenOnFollowTheSettings() {
        start();
        View decor = activity.getWindow().getDecorView();
        // By default the immersive flags are set on the decor view and keep-screen-on is off.
        assertEquals(GlUtils.immersiveFlags, decor.getSystemUiVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImPile.getPrefs().edit().putBoolean("pref_useImmersive", false).putBoolean("pref_keepScreenOn", true).commit();
        // The restart cycle and a window focus change make the activity apply the changed
        // preferences to the window.
        host.controller.pause().stop().restart().resume();
        activity.onWindowFocusChanged(true);
        assertEquals(0, decor.getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void sharedImagesShowOnTheCurrentDesk() throws Exception {
        File trip = album("DCIM/Trip", 2);
        Uri media;
        // The media store id of img0 is looked up so that one shared item is a content Uri and the
        // other a file Uri; both must reach the desk.
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=?",
                new String[] {new File(trip, "img0.png").getPath()}, null)) {
            c.moveToFirst();
            media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(media);
        uris.add(Uri.fromFile(new File(trip, "img1.png")));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Launched with the send intent instead of null; both images land on the current desk once
        // storage is allowed and the surface is up.
        activity = host.launch(send);
        host.allowStorage();
        host.surfaceUp();
        waitForPile(PileRenderer.currentDesk, 2);
    }

    @Test
    public void rateDialogAfterTheSeventhRunAndNotNowStartsCountingAgain() {
        // With the counter at 6, the first launch shows no dialog, and the relaunch, the seventh
        // run, shows it.
        ImPile.getPrefs().edit().putInt("APP_VERSION_CODE", 4).putInt("APP_RUN_COUNTER", 6).commit();
        activity = host.launch(null);
        assertNull(activity.getFragmentManager().findFragmentByTag("rateFragment"));
        host.close();
        activity = host.launch(null);
        RateAppDialogFragment rate = (RateAppDialogFragment) activity.getFragmentManager().findFragmentByTag("rateFragment");
        // Not now resets the run counter to 0 without setting the suppress flag, so asking starts
        // over.
        rate.getDialog().findViewById(R.id.rateDlgNotNow).performClick();
        host.idleFor(100);
        assertEquals(0, ImPile.getPrefs().getInt("APP_RUN_COUNTER", -1));
        assertFalse(ImPile.getPrefs().getBoolean("SUPPRESS_RATE_FRAG", false));
    }

    @Test
    public void rateYesOpensTheStoreAndNeverStopsAsking() {
        // A counter of 9 is already past the seventh run, so the dialog shows on the first launch.
        ImPile.getPrefs().edit().putInt("APP_VERSION_CODE", 4).putInt("APP_RUN_COUNTER", 9).commit();
        activity = host.launch(null);
        RateAppDialogFragment rate = (RateAppDialogFragment) activity.getFragmentManager().findFragmentByTag("rateFragment");
        rate.getDialog().findViewById(R.id.rateDlgYes).performClick();
        // Yes starts an activity for the app's store page and sets the suppress flag.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=org.lorratec.impile"), store.getData());
        assertTrue(ImPile.getPrefs().getBoolean("SUPPRESS_RATE_FRAG", false));
        host.close();

        // The flag is cleared by hand only so that the dialog appears again and No, never can be
        // checked.
        ImPile.getPrefs().edit().putBoolean("SUPPRESS_RATE_FRAG", false).commit();
        activity = host.launch(null);
        rate = (RateAppDialogFragment) activity.getFragmentManager().findFragmentByTag("rateFragment");
        rate.getDialog().findViewById(R.id.rateDlgNoNever).performClick();
        assertTrue(ImPile.getPrefs().getBoolean("SUPPRESS_RATE_FRAG", false));
        // No, never sets the same flag without starting any activity, and the next launch shows no
        // dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        host.close();
        activity = host.launch(null);
        assertNull(activity.getFragmentManager().findFragmentByTag("rateFragment"));
    }

    @Test
    public void rateYesWithoutAStoreAppClosesTheDialogAndStopsAsking() {
        ImPile.getPrefs().edit().putInt("APP_VERSION_CODE", 4).putInt("APP_RUN_COUNTER", 9).commit();
        // checkActivities(true) makes Robolectric throw when no activity resolves a started
        // intent, as on a device without a store app; the dialog must still close and stop asking.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity = host.launch(null);
        RateAppDialogFragment rate = (RateAppDialogFragment) activity.getFragmentManager().findFragmentByTag("rateFragment");
        rate.getDialog().findViewById(R.id.rateDlgYes).performClick();
        host.idleFor(100);
        assertFalse(rate.isAdded());
        assertTrue(ImPile.getPrefs().getBoolean("SUPPRESS_RATE_FRAG", false));
    }
}
