/*
 * Builds the main screen in code: a RelativeLayout root with the GL ring view at index 0 and the
 * inflated albums panel above it, plus a forced-selection banner that is inserted and faded only
 * when needed. Album, folder and bin actions go straight to the ring view, or, during forced
 * selection, are parked in pendingAction while the banner fades out; those handlers ignore input
 * while an action is parked. Work for the renderer is passed with queueEvent, and calls from other
 * threads reach the views through runOnUiThread. The activity registers with ImPile in
 * onStart/onStop on API 24+ and in onResume/onPause below that. Delete confirmations go through a
 * single dialog and a queue that is kept across instance state saves.
 */
package org.lorratec.impile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Main activity of ImPile. Hosts the GL view, the albums panel and the
 * popup menus and dialogs.
 */
public class MainActivity extends Activity implements DeleteConfirmListener, BackgroundPickListener, FolderChooserListener {
    /**
     * Shared by all instances: set once an instance gets past the relaunch check in onCreate, so a
     * second instance created while it is set forwards its intent and finishes itself; onDestroy
     * clears it only for an instance that was not relaunched.
     */
    private static boolean initialized = false;

    /**
     * Null when creating the GL view threw in onCreate, which is why most entry points check it
     * before use.
     */
    GlassButtonRing glassRing;
    ImPile pile;
    ViewGroup albumsFrame;
    ViewGroup rootLayout;
    LinearLayoutManager albumsLayoutManager;
    RecyclerView albumsList;
    Animation hideAnim;
    Animation showAnim;
    /**
     * Replaced by a freshly inflated panel in onConfigurationChanged, so other views taken from it
     * are looked up again there.
     */
    private ViewGroup albumsPanel;
    /**
     * Inflated once in onCreate but attached to rootLayout only by enterForcedSelection.
     */
    ViewGroup forceSelectPanel;
    /**
     * Starts from the albums frame's visibility in the inflated layout and is set true after a
     * configuration change; it picks smooth or instant scrolling in onFolderChosen and whether
     * enterForcedSelection must play the show animation.
     */
    volatile boolean albumsReady;
    /**
     * While true, folder, bin and unselect actions are not run at once but stored in pendingAction
     * and run after the banner fade.
     */
    boolean forcedSelection;
    /**
     * Scratch rectangle reused by onFolderChosen and centerCurrentAlbum for item bounds, so no
     * Rect is allocated per call.
     */
    Rect tempRect = new Rect();
    ColorItemAnimator itemAnimator;
    /**
     * Non-null while a deferred action waits for the banner to fade; onFolderChosen, the bin,
     * unselect and select-folder handlers and onCancelForcedAlbumSelection all return early in
     * that state.
     */
    Runnable pendingAction;
    /**
     * Set only when onCreate forwarded its intent and finished; it keeps onDestroy from clearing
     * initialized and makes onNewIntent ignore intents.
     */
    private boolean relaunched = false;
    /**
     * Delete requests that arrive while the dialog is already showing; 5 is only the starting
     * capacity, not a limit. Saved and restored through the instance state.
     */
    final ArrayDeque<PhotoDescriptor> deleteQueue = new ArrayDeque<>(5);
    /**
     * One dialog instance is reused for every confirmation; after recreation it is looked up again
     * by its fragment tag in onDeleteResult.
     */
    PhotoDeleteDialog deleteDialog;
    private Runnable toggleRunnable;
    private View.OnTouchListener cardTouchListener;
    private RecyclerTouchListener touchListener;
    private RecyclerView.OnScrollListener stateListener;
    /**
     * Created on first use and reused, so its start folder and hidden-folder setting are read only
     * once per activity instance.
     */
    private FolderChooserFragment chooser;
    private DeskBackgroundDialog backgroundDialog;

    /**
     * Registers this activity with ImPile and resumes the GL view.
     * On API 24+, called from onStart(); on older versions, called from onResume().
     */
    private void attachActivity() {
        // Rendering resumes before the activity is registered, so the GL view is running when
        // ImPile shows the next message.
        if (glassRing != null) {
            glassRing.resumeRendering();
        }
        ImPile.setMainActivity(this);
        ImPile.showNextMessage();
    }

    /**
     * Unregisters this activity from ImPile and pauses the GL view.
     * On API 24+, called from onStop(); on older versions, called from onPause().
     */
    private void detachActivity() {
        // Rendering pauses and the activity is unregistered before ImPile picks its next message
        // or goes idle.
        if (glassRing != null) {
            glassRing.pauseRendering();
        }
        ImPile.setMainActivity((MainActivity) null);
        ImPile.showNextMessageOrIdle();
    }

    /**
     * Evaluated on every call, so a changed preference or a switch into or out of multi-window
     * mode takes effect at the next check; on API 24+ multi-window mode always disables immersive
     * mode.
     */
    private boolean isImmersiveActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return GlUtils.isKitKatOrLater
                    && ImPile.isUseImmersive()
                    && !isInMultiWindowMode();
        }
        return GlUtils.isKitKatOrLater && ImPile.isUseImmersive();
    }

    /**
     * Applies the immersive flags when immersive mode is active, otherwise clears them.
     * Called from onCreate() and onWindowFocusChanged().
     */
    private void applyUiVisibility() {
        View rootView = getWindow().getDecorView();
        if (isImmersiveActive()) {
            rootView.setSystemUiVisibility(GlUtils.immersiveFlags);
        } else {
            // Zero clears every system UI flag, undoing earlier immersive flags.
            rootView.setSystemUiVisibility(0);
        }
    }

    /**
     * Called when the user picks a background in the {@link DeskBackgroundDialog}.
     * Hands the selection to the GL thread.
     *
     * @param texIdx index of the selected background
     */
    @Override
    public final void onBackgroundSelected(int texIdx) {
        // The selection is queued onto the GL thread rather than applied here on the UI thread.
        glassRing.queueEvent(new PageIndexRunnable(glassRing, texIdx));
    }

    /**
     * Shows a context menu popup at the given screen coordinates with the
     * recycle bin's properties, filled in by a background task, and a
     * "Clear" button.
     *
     * @param x horizontal screen coordinate for the popup position
     * @param y vertical screen coordinate for the popup position
     */
    public final void showRecycleBinMenu(int x, int y) {
        Drawable bgDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.menu_popup_panel_holo_light);
        View menuView = getLayoutInflater().inflate(R.layout.context_menu, null, false);

        TextView title = (TextView) menuView.findViewById(R.id.contextMenuTitleTv);
        TextView stats = (TextView) menuView.findViewById(R.id.contextMenuPropertiesTv);
        TextView path = (TextView) menuView.findViewById(R.id.contextMenuPathTv);
        Button clearBtn = (Button) menuView.findViewById(R.id.contextMenuButton);
        Resources res = getResources();

        // Both property fields start as "-" placeholders; the queued stats task fills them in
        // later, possibly while the popup is already open.
        stats.setText(res.getString(R.string.recycle_bin_props_str, "-", "-"));
        title.setText(R.string.recycle_bin);
        path.setVisibility(View.GONE);
        clearBtn.setText(R.string.clear);

        // In immersive mode the popup is created unfocusable. It is made focusable only after it
        // is shown with the immersive flags on its view, and update() applies that change to the
        // open window.
        PopupWindow popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                !isImmersiveActive());
        popup.setBackgroundDrawable(bgDrawable);
        popup.setOutsideTouchable(true);
        // The listener gets the popup so the click handler can act on it.
        clearBtn.setOnClickListener(new ClearBinClickListener(this, popup));

        BinPropsTask statsTask = new BinPropsTask(this, popup, res, stats);
        // The stats are gathered on the desktop's file task queue, away from the UI thread; the
        // numeric arguments are passed as they stand.
        Desktop.enqueue(new FileTask(null, null, 7, statsTask, 101));

        if (isImmersiveActive()) {
            menuView.setSystemUiVisibility(GlUtils.immersiveFlags);
            // With NO_GRAVITY, x and y are offsets from the top-left corner; rootLayout only
            // supplies the window token.
            popup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, x, y);
            popup.setFocusable(true);
            popup.update();
        } else {
            popup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Called when a folder has been chosen. Adds it to the album list if
     * needed and opens it; in forced selection mode the opening waits until
     * the selection banner has been hidden.
     *
     * @param albumPath filesystem path of the chosen folder
     */
    @Override
    public final void onFolderChosen(String albumPath) {
        // No folder is opened without a GL view or while another deferred action is still waiting.
        if (glassRing == null || pendingAction != null) {
            return;
        }

        AlbumAdapter adapter = pile.helper;
        int index = adapter.indexOfPath(albumPath);
        int centerX = 0;
        SortablePhoto album;

        // Index -1 means the path is not in the list yet, so it is added and the folder opens from
        // the screen centre, e.g. a 1080-pixel-wide root gives centerX 540.
        if (index == -1) {
            centerX = rootLayout.getWidth() >> 1;
            index = adapter.addPath(albumPath);
            album = adapter.setSelected(index);
            if (!forcedSelection) {
                // The last argument tells openFolder whether the album was just added: true on
                // this path, false for an existing one.
                glassRing.openFolder(album, centerX, true);
            } else {
                // The opening is stored and the banner starts fading; the stored runnable carries
                // the album and centre so it can open the folder later.
                pendingAction = new ShowRunnable(this, album, centerX);
                exitForcedSelection();
            }
        } else {
            album = adapter.setSelected(index);
            int width = rootLayout.getWidth();
            // The item view is null when the album is scrolled out of view, in which case the
            // screen centre is used instead.
            View itemView = albumsLayoutManager.findViewByPosition(index);
            if (itemView != null) {
                albumsLayoutManager.getDecoratedBoundsWithMargins(itemView, tempRect);
                // Centre of the item's bounds including margins, e.g. left 300 and width 200 give
                // centerX 400.
                centerX = tempRect.left + (tempRect.width() >> 1);
            } else {
                centerX = width >> 1;
            }
            if (!forcedSelection) {
                glassRing.openFolder(album, centerX, false);
            } else {
                pendingAction = new HideRunnable(this, album, centerX);
                exitForcedSelection();
            }
        }

        // Reset panel slide positions after opening an album
        if (albumsFrame instanceof SlideContentFrameLayout) {
            ((SlideContentFrameLayout) albumsFrame).resetPositions(albumsReady);
        }
        // A visible panel scrolls smoothly to the album; a hidden one jumps there so the list is
        // already positioned when it appears.
        if (albumsReady) {
            albumsLayoutManager.smoothScrollToPosition(albumsList, null, index);
        } else {
            albumsLayoutManager.scrollToPosition(index);
        }
    }

    /**
     * Shows a context menu popup with photo details (title, properties, path)
     * and an action button that is either "Share" (when a URI is given),
     * "Restore" (when {@code binKey} is given), or hidden.
     *
     * @param restorePath  value handed to the restore action
     * @param title        photo title
     * @param props        formatted properties text
     * @param path         text shown in the path line
     * @param uri          content URI for sharing (non-null triggers share mode)
     * @param binKey       non-null for items that can be restored
     * @param x            horizontal screen coordinate for the popup
     * @param y            vertical screen coordinate for the popup
     */
    public final void showContextMenu(String restorePath, String title, String props,
                                      String path, Uri uri, String binKey, int x, int y) {
        Drawable bgDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.menu_popup_panel_holo_light);
        View menuView = getLayoutInflater().inflate(R.layout.context_menu, null, false);

        TextView titleView = (TextView) menuView.findViewById(R.id.contextMenuTitleTv);
        TextView propsView = (TextView) menuView.findViewById(R.id.contextMenuPropertiesTv);
        TextView pathView = (TextView) menuView.findViewById(R.id.contextMenuPathTv);
        Button actionBtn = (Button) menuView.findViewById(R.id.contextMenuButton);

        titleView.setText(title);
        propsView.setText(props);
        pathView.setText(path);

        PopupWindow popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                !isImmersiveActive());
        popup.setBackgroundDrawable(bgDrawable);
        popup.setOutsideTouchable(true);

        // A URI takes priority, so an item with both a URI and a bin key gets Share, not Restore.
        if (uri != null) {
            actionBtn.setText(R.string.share);
            actionBtn.setOnClickListener(new ShareClickListener(this, popup, uri, title));
        } else if (binKey != null) {
            actionBtn.setText(R.string.restore);
            // The restore action gets restorePath, while the path line shows the separately passed
            // path text.
            actionBtn.setOnClickListener(new ActionClickListener(this, popup, restorePath));
        } else {
            actionBtn.setVisibility(View.GONE);
        }

        // Of the three popups, only this one reports its dismissal back to the activity.
        popup.setOnDismissListener(new PopupDismissListener(this));
        if (isImmersiveActive()) {
            menuView.setSystemUiVisibility(GlUtils.immersiveFlags);
            popup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, x, y);
            popup.setFocusable(true);
            popup.update();
        } else {
            popup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Posts an album list update to the UI thread.
     *
     * @param paths  list handed to the update
     * @param force  flag handed to the update
     */
    public final void postListUpdate(ArrayList paths, boolean force) {
        // Safe to call from any thread; the list and flag are handed to a runnable that performs
        // the update on the UI thread.
        runOnUiThread(new ListUpdateRunnable(this, paths, force));
    }

    /**
     * Called with the answer of the {@link PhotoDeleteDialog}. A confirmed
     * deletion is queued as a file task; otherwise the desktop is told and
     * the next queued request, if any, is shown.
     *
     * @param photo      the photo descriptor identifying the file
     * @param confirmed  true if the deletion was confirmed
     */
    @Override
    public final void onDeleteResult(PhotoDescriptor photo, boolean confirmed) {
        // After the activity is recreated the field is null, so the dialog fragment is found by
        // the same tag used when showing it, or a new one is made.
        if (deleteDialog == null) {
            deleteDialog = (PhotoDeleteDialog) getFragmentManager().findFragmentByTag("mDeleteConfirmFragment");
            if (deleteDialog == null) {
                deleteDialog = new PhotoDeleteDialog();
            }
        }
        if (confirmed) {
            // A confirmed delete is carried out on the desktop's file task queue, off the UI
            // thread; the numeric arguments are passed as they stand.
            File photoFile = new File(photo.getPath());
            DeleteFileTask deleteTask = new DeleteFileTask(this, photoFile, photo);
            Desktop.enqueue(new FileTask(photoFile, null, 3, deleteTask, 101));
        } else {
            Desktop page = PileRenderer.currentDesk;
            // The current desk can be null, in which case the cancellation is not reported to it.
            if (page != null) {
                page.cancelDeletion(photo);
            }
            if (!deleteQueue.isEmpty()) {
                // The next waiting request is taken in arrival order and shown with the flag
                // false, whatever flag it was first requested with.
                PhotoDescriptor next = deleteQueue.pollFirst();
                deleteDialog.setPhotoInfo(next, false);
                deleteDialog.show(getFragmentManager(), "mDeleteConfirmFragment");
            }
        }
    }

    /**
     * Shows a context menu for an album in the album list panel.
     * Displays the album name and folder path, with an "Update album list"
     * button when {@code showReset} is true.
     *
     * @param album    the SortablePhoto representing the album
     * @param showReset  if true, shows the update button
     * @param x          horizontal screen coordinate for the popup
     * @param y          vertical screen coordinate for the popup
     */
    public final void showAlbumMenu(SortablePhoto album, boolean showReset, int x, int y) {
        Drawable bgDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.menu_popup_panel_holo_light);
        View menuView = getLayoutInflater().inflate(R.layout.context_menu, null, false);

        TextView title = (TextView) menuView.findViewById(R.id.contextMenuTitleTv);
        TextView props = (TextView) menuView.findViewById(R.id.contextMenuPropertiesTv);
        TextView path = (TextView) menuView.findViewById(R.id.contextMenuPathTv);
        Button actionBtn = (Button) menuView.findViewById(R.id.contextMenuButton);
        Resources res = getResources();

        props.setVisibility(View.GONE);
        // An album without a display name is shown under the "not selected" label.
        String albumName = album.displayName != null ? album.displayName
                : getString(R.string.album_not_selected_str);
        title.setText(albumName);
        // The path line only appears for albums that have a folder path.
        if (album.folderPath != null) {
            path.setText(res.getString(R.string.photo_prop_folder, album.folderPath));
        } else {
            path.setVisibility(View.GONE);
        }

        PopupWindow popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                !isImmersiveActive());
        popup.setBackgroundDrawable(bgDrawable);
        popup.setOutsideTouchable(true);

        if (showReset) {
            actionBtn.setText(R.string.update_album_list);
            // When shown, the button's click handler gets the popup.
            actionBtn.setOnClickListener(new BinOpenClickListener(this, popup));
        } else {
            actionBtn.setVisibility(View.GONE);
        }

        if (isImmersiveActive()) {
            menuView.setSystemUiVisibility(GlUtils.immersiveFlags);
            popup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, x, y);
            popup.setFocusable(true);
            popup.update();
        } else {
            popup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, x, y);
        }
    }

    public final void showTimedText(TimedText timedText) {
        // The text is handed to the GL thread for display.
        this.glassRing.queueEvent(new PhotoItemRunnable(this.glassRing, timedText));
    }

    public final boolean isAlbumsReady() {
        return this.albumsReady;
    }

    public final void showBackgroundDialog() {
        // The dialog opens with the desk's current background preselected.
        int currentIdx = PileRenderer.currentDesk.getShownIndex();
        if (backgroundDialog == null) {
            backgroundDialog = new DeskBackgroundDialog();
        }
        // isAdded stops the same fragment being shown twice if the user taps again while it is
        // open.
        if (!backgroundDialog.isAdded()) {
            backgroundDialog.setTexIdx(currentIdx);
            backgroundDialog.show(getFragmentManager(), "mBackgroundSelectorFragment");
        }
    }

    public final void reloadSource(String path) {
        if (this.glassRing != null) {
            // The reload runs on the GL thread; without a GL view the request is dropped.
            this.glassRing.queueEvent(new SourceReloadTask(this.glassRing, path));
        }
    }

    public final void confirmDelete(PhotoDescriptor photo, boolean flag) {
        if (this.deleteDialog == null) {
            this.deleteDialog = new PhotoDeleteDialog();
        }
        // Only one confirmation is shown at a time; later requests wait in deleteQueue and are
        // shown one by one as earlier ones are cancelled in onDeleteResult.
        if (!this.deleteDialog.isAdded()) {
            // The flag is passed through to the dialog unchanged.
            this.deleteDialog.setPhotoInfo(photo, flag);
            this.deleteDialog.show(getFragmentManager(), "mDeleteConfirmFragment");
        } else {
            this.deleteQueue.addLast(photo);
        }
    }

    public final void runToggle() {
        // Posts the same prebuilt runnable each time, so repeated calls allocate nothing.
        runOnUiThread(this.toggleRunnable);
    }

    /** The activity title follows the shown desk (called on the GL thread). */
    public final void setTitleText(String title) {
        // A null title falls back to the app name.
        runOnUiThread(() -> setTitle(title != null ? title : getString(R.string.app_name)));
    }

    public final void scrollToItem(String query) {
        runOnUiThread(new ScrollToItemRunnable(this, query));
    }

    /**
     * Activates forced album-selection mode: clears the album selection,
     * shows the albums frame and fades in the "force selection" banner.
     */
    public final void enterForcedSelection() {
        if (!this.forcedSelection) {
            this.forcedSelection = true;
            // Selecting -1 clears the album selection.
            this.pile.helper.setSelected(-1);
            // If the albums frame is hidden, any running hide animation is cancelled so the show
            // animation takes over.
            if (!this.albumsReady) {
                this.hideAnim.cancel();
                this.albumsFrame.startAnimation(this.showAnim);
            }
            int panelIdx = this.rootLayout.indexOfChild(this.albumsPanel);
            // Inserting at the panel's index puts the banner directly below the albums panel in
            // drawing order, since the panel moves up by one.
            this.rootLayout.addView(this.forceSelectPanel, panelIdx);
            // Alpha is set to 0 first so the 200 ms fade always starts from fully transparent.
            this.forceSelectPanel.setAlpha(0.0f);
            ViewPropertyAnimator anim = this.forceSelectPanel.animate();
            anim.alpha(1.0f).setDuration(200L).setListener(new ClearAnimationListener(this));
        }
    }

    public final void exitForcedSelection() {
        // Calling this outside forced selection does nothing, so repeated calls start only one
        // fade.
        if (this.forcedSelection) {
            this.forcedSelection = false;
            ViewPropertyAnimator anim = this.forceSelectPanel.animate();
            // Fades the banner out over 200 ms; the listener handles the end of the fade.
            anim.alpha(0.0f).setDuration(200L).setListener(new AnimationEndRemover(this));
        }
    }

    public final void centerCurrentAlbum() {
        Desktop page = PileRenderer.currentDesk;
        String currentPath = page.getCurrentPath();
        // A path that is not in the list gives -1, and the desk position is left unchanged.
        int idx = this.pile.helper.indexOfPath(currentPath);
        if (idx != -1) {
            View itemView = this.albumsLayoutManager.findViewByPosition(idx);
            // The position is only updated when the album's item is on screen.
            if (itemView != null) {
                this.albumsLayoutManager.getDecoratedBoundsWithMargins(itemView, this.tempRect);
                // Same centre as in onFolderChosen, e.g. left 120 and width 240 give 240.
                int centerX = this.tempRect.left + (this.tempRect.width() / 2);
                page.setPosX(centerX);
            }
        }
    }

    public void onCancelForcedAlbumSelection(View v) {
        // Ignored while a deferred action is pending, so the fade already started for it is not
        // disturbed.
        if (this.pendingAction == null) {
            exitForcedSelection();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        LayoutInflater inflater = getLayoutInflater();
        // The panel is inflated again for the new configuration and put back at its old index so
        // the drawing order stays the same.
        int index = this.rootLayout.indexOfChild(this.albumsPanel);
        this.rootLayout.removeView(this.albumsPanel);
        this.albumsPanel = (ViewGroup) inflater.inflate(R.layout.albums_panel, this.rootLayout, false);
        this.rootLayout.addView(this.albumsPanel, index);
        ((CardView) this.albumsPanel.findViewById(R.id.select_folder_cardbutton))
                .setOnTouchListener(this.cardTouchListener);
        ((CardView) this.albumsPanel.findViewById(R.id.unselect_cardbutton))
                .setOnTouchListener(this.cardTouchListener);
        CardView recycle = (CardView) this.albumsPanel.findViewById(R.id.recycle_cardbutton);
        recycle.setOnTouchListener(this.cardTouchListener);
        recycle.setOnLongClickListener(new LongClickHandler(this));
        // A new layout manager is needed because the new list view is a different RecyclerView.
        this.albumsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Looked up through the activity, which finds the list in the newly added panel.
        this.albumsList = (RecyclerView) findViewById(R.id.albumsList);
        this.albumsList.setLayoutManager(this.albumsLayoutManager);
        // The adapter kept on ImPile is reused, so album data survives the rebuild.
        this.albumsList.setAdapter(this.pile.helper);
        this.albumsList.setItemAnimator(this.itemAnimator);
        this.albumsList.addOnItemTouchListener(this.touchListener);
        this.albumsList.addOnScrollListener(this.stateListener);
        this.albumsFrame = (ViewGroup) this.albumsPanel.findViewById(R.id.albumsFrame);
        // The panel is treated as visible after the rebuild regardless of the frame's state in the
        // new layout.
        this.albumsReady = true;
        if (this.glassRing != null) {
            this.glassRing.showRing();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Another instance is already set up: the intent is sent on with REORDER_TO_FRONT, and
        // this instance marks itself relaunched and finishes.
        if (initialized) {
            Intent intent = getIntent();
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                this.relaunched = true;
                finish();
            }
            // A second instance returns here even without an intent, leaving its fields unset.
            return;
        }

        initialized = true;
        this.forcedSelection = false;
        this.pendingAction = null;
        this.pile = ImPile.getInstance();
        applyUiVisibility();
        if (savedInstanceState != null) {
            // The saved desktop bundle is handed to ImPile only if it has none already.
            ImPile.setBundleIfAbsent(savedInstanceState.getBundle("DESKTOP_STATE_BUNDLE"));
            if (savedInstanceState.containsKey("DELETE_CONFIRM_QUEUE")) {
                try {
                    Parcelable[] photos = savedInstanceState.getParcelableArray("DELETE_CONFIRM_QUEUE");
                    if (photos != null) {
                        // Each restored entry is cast back to PhotoDescriptor; any exception while
                        // reading the array is ignored and the rest of onCreate goes on.
                        for (Parcelable pp : photos) {
                            this.deleteQueue.addLast((PhotoDescriptor) pp);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        Intent intent = getIntent();
        boolean sharedIntent = false;
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            // Both single and multiple image shares set sharedIntent; any other action or a type
            // not starting with "image/" leaves it false.
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                sharedIntent = true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
                sharedIntent = true;
            }
        }
        if (sharedIntent) {
            // A share launch asks ImPile to clear its saved desktop bundle.
            ImPile.requestBundleClear();
        }
        ImPile.loadPreferences();
        RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The root layout is built in code and every panel is added into it by index.
        RelativeLayout root = new RelativeLayout(this);
        root.setLayoutParams(bparams);
        root.setPadding(0, 0, 0, 0);
        this.rootLayout = root;
        setContentView(this.rootLayout);
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // If the GL view cannot be created, an error text is shown and onCreate returns with
        // glassRing and all panel fields left null.
        try {
            this.glassRing = new GlassButtonRing(this);
            this.rootLayout.addView(this.glassRing, 0, par);
        } catch (Exception e) {
            TextView txt = new TextView(this);
            txt.setText(getResources().getText(R.string.gl_create_error));
            txt.setTextSize(24.0f);
            txt.setGravity(Gravity.CENTER);
            txt.setLayoutParams(par);
            this.rootLayout.addView(txt);
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        this.forceSelectPanel = (ViewGroup) inflater.inflate(R.layout.force_album_selection, this.rootLayout, false);
        this.albumsPanel = (ViewGroup) inflater.inflate(R.layout.albums_panel, this.rootLayout, false);
        this.rootLayout.addView(this.albumsPanel);
        SharedPreferences settings = ImPile.getPrefs();
        // The run counter is reset when the stored version is below 4, e.g. a stored 3 with count
        // 20 becomes 1; otherwise it goes up by one per onCreate that gets this far.
        int versionCode = settings.getInt("APP_VERSION_CODE", 0);
        int runCount = settings.getInt("APP_RUN_COUNTER", 0);
        runCount++;
        if (versionCode < 4) {
            runCount = 1;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("APP_VERSION_CODE", 4);
        editor.putInt("APP_RUN_COUNTER", runCount);
        editor.apply();
        boolean suppressRate = settings.getBoolean("SUPPRESS_RATE_FRAG", false);
        // With no suppression, the rate dialog appears on every such launch from the eighth on,
        // since runCount must exceed 7.
        if (!suppressRate && runCount > 7) {
            RateAppDialogFragment rateDialog = new RateAppDialogFragment();
            rateDialog.show(getFragmentManager(), "rateFragment");
        }
        int normalColor = ContextCompat.getColor(this, R.color.cardButtonBgNormal);
        int pressedColor = ContextCompat.getColor(this, R.color.cardButtonBgPressed);
        // One touch listener with the pressed and normal colours is shared by all three card
        // buttons.
        this.cardTouchListener = new CardTouchListener(this, pressedColor, normalColor);
        ((CardView) this.albumsPanel.findViewById(R.id.select_folder_cardbutton))
                .setOnTouchListener(this.cardTouchListener);
        ((CardView) this.albumsPanel.findViewById(R.id.unselect_cardbutton))
                .setOnTouchListener(this.cardTouchListener);
        CardView recycle = (CardView) this.albumsPanel.findViewById(R.id.recycle_cardbutton);
        recycle.setOnTouchListener(this.cardTouchListener);
        recycle.setOnLongClickListener(new PhotoLongClickListener(this));
        this.albumsFrame = (ViewGroup) this.albumsPanel.findViewById(R.id.albumsFrame);
        // The panel's visible state comes from the inflated layout.
        this.albumsReady = this.albumsFrame.getVisibility() == View.VISIBLE;
        this.hideAnim = AnimationUtils.loadAnimation(this, R.anim.toolbar_hide);
        this.showAnim = AnimationUtils.loadAnimation(this, R.anim.toolbar_show);
        PendingSelectRunnable pending = new PendingSelectRunnable(this);
        PendingRefreshRunnable pendingRefresh = new PendingRefreshRunnable(this);
        // Both animation listeners get the same two runnables, in swapped order.
        this.hideAnim.setAnimationListener(new SlideOutAnimationListener(this, pendingRefresh, pending));
        this.showAnim.setAnimationListener(new SlideInAnimationListener(this, pending, pendingRefresh));
        this.toggleRunnable = new AnimationToggleRunnable(this);
        // The adapter lives on the ImPile singleton and is only created if none exists, so it
        // outlasts this activity.
        if (this.pile.helper == null) {
            this.pile.helper = new AlbumAdapter(this);
        }
        this.pile.helper.setListener(new QueryListener(this));
        this.albumsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.itemAnimator = new ColorItemAnimator();
        this.touchListener = new RecyclerTouchListener(this, new GalleryScrollListener(this));
        this.stateListener = new StateListener(this);
        this.albumsList = (RecyclerView) this.albumsPanel.findViewById(R.id.albumsList);
        this.albumsList.setLayoutManager(this.albumsLayoutManager);
        this.albumsList.setAdapter(this.pile.helper);
        this.albumsList.setItemAnimator(this.itemAnimator);
        this.albumsList.addOnItemTouchListener(this.touchListener);
        this.albumsList.addOnScrollListener(this.stateListener);
        // The launch intent goes through the same path as later intents, so a share that started
        // the app is handled too.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A relaunched instance must not clear the flag, because the instance it handed the intent
        // to is still running.
        if (!this.relaunched) {
            initialized = false;
        }
        if (this.albumsList != null) {
            // Detaching the adapter unregisters this list from the long-lived adapter kept on
            // ImPile.
            this.albumsList.setAdapter(null);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the preferences screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(getBaseContext(), Preferences.class));
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents are ignored in a relaunched instance, which is finishing.
        if (intent != null && !this.relaunched) {
            Uri uri;
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                // A single shared image is wrapped in a one-item list so both share kinds go
                // through updateList.
                uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null && this.glassRing != null) {
                    ArrayList paths = new ArrayList(1);
                    paths.add(uri);
                    this.glassRing.updateList(paths);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
                ArrayList uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // Without a GL view the shared URIs are dropped.
                if (uris != null && this.glassRing != null) {
                    this.glassRing.updateList(uris);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.glassRing != null) {
            // The state is only queued when the GL surface is ready; otherwise pause goes on
            // straight away.
            if (this.glassRing.hasSurfaceReady()) {
                StorageVolumeLister storageHelper = new StorageVolumeLister(this.glassRing);
                this.glassRing.queueEvent(new StateRunnable(this.glassRing, storageHelper));
                // Wait up to about 300 ms for the GL thread to finish
                int count = 0;
                // Polls the helper's loaded flag every 10 ms for at most 30 tries; if it is still
                // false, pause continues anyway, and an interrupt ends the wait early.
                while (!storageHelper.loaded && count < 30) {
                    try {
                        Thread.sleep(10L, 0);
                        count++;
                    } catch (InterruptedException interruptedException) {
                        break;
                    }
                }
            }
        }
        // On API 24+ detaching happens in onStop, so the view keeps running while paused, for
        // example in multi-window mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }
        detachActivity();
    }

    public void onRecycleBinButtonClick(View v) {
        if (this.glassRing != null && this.pendingAction == null) {
            // Opening the bin clears the album selection first.
            this.pile.helper.setSelected(-1);
            // The bin opens from the horizontal centre of the root, e.g. 720 for a 1440-pixel-wide
            // layout.
            int centerX = this.rootLayout.getWidth() >> 1;
            if (!this.forcedSelection) {
                this.glassRing.openBin(centerX);
            } else {
                // During forced selection the bin opening is stored with its centre and the banner
                // fades out first.
                this.pendingAction = new SelectRunnable(this, centerX);
                exitForcedSelection();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 31 is handled; any other code is ignored.
            case 31:
                // An empty result array, as happens when the request is interrupted, changes
                // nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Granted: the refresh flag is set and the waiting desktop and tile queues
                        // are woken.
                        ImPile.setRefreshRequested(true);
                        Desktop.wakeThread();
                        TiledPhoto.notifyQueue();
                        return;
                    } else {
                        // Denied: the activity finishes.
                        finish();
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API 24+ attaching happens in onStart instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }
        attachActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The desktop state is taken from ImPile and stored under the key onCreate reads back.
        outState.putBundle("DESKTOP_STATE_BUNDLE", ImPile.takeBundle());
        // The queue is saved only when non-empty, under the key onCreate reads back.
        if (!this.deleteQueue.isEmpty()) {
            PhotoDescriptor[] queueArray = this.deleteQueue.toArray(new PhotoDescriptor[0]);
            outState.putParcelableArray("DELETE_CONFIRM_QUEUE", queueArray);
        }
    }

    public void onSelectFolderButtonClick(View v) {
        // Clicks are ignored while the refresh flag is off, which onStart ties to the storage
        // permission, and while a deferred action is pending.
        if (!ImPile.isRefreshRequested() || this.pendingAction != null) {
            return;
        }
        if (this.chooser == null) {
            java.io.File defFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            SharedPreferences p = ImPile.getPrefs();
            boolean showHiddenDirs = p.getBoolean("pref_showHiddenDirs", false);
            String path = null;
            // With no public Pictures folder the chooser is created with a null start path.
            if (defFolder != null) {
                path = defFolder.getPath();
            }
            String tag = getResources().getString(R.string.new_album_default_name);
            this.chooser = FolderChooserFragment.newInstance(path, tag, true, showHiddenDirs);
        }
        // isAdded stops a second show while the chooser is already open.
        if (!this.chooser.isAdded()) {
            this.chooser.show(getFragmentManager(), "mChooserFragment");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences p = ImPile.getPrefs();
        // The keep-screen-on flag is set or cleared on every start, so a preference change applies
        // when the activity comes back.
        if (p.getBoolean("pref_keepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // These list preferences store numbers as strings and are parsed here; only an FXAA value
        // of 1 forces FXAA.
        int fxaaValue = Integer.parseInt(p.getString("pref_fxaa", "0"));
        PileRenderer.forceFxaa = fxaaValue == 1;
        PileRenderer.frameMode = Integer.parseInt(p.getString("pref_photoFrame", "1"));
        PileRenderer.blurEnabled = p.getBoolean("pref_blur", true);
        PileRenderer.showModeIcons = p.getBoolean("pref_showMoveCopyIcon", true);
        PileRenderer.detailLevel = Integer.parseInt(p.getString("pref_initialPhotoCount", "5"));
        FileHelper.setReservePercent(Integer.parseInt(p.getString("pref_RecycleBinSize", "5")));
        ImPile.loadPreferences();
        // The refresh flag follows the write permission; without it, the permission request is
        // posted after 2 seconds.
        int wePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPerm = wePerm == PackageManager.PERMISSION_GRANTED;
        ImPile.setRefreshRequested(hasPerm);
        if (!hasPerm) {
            ImPile.mainHandler.postDelayed(new StoragePermissionRequester(this), 2000L);
        }
        // Attached last, after the renderer settings and preferences above are in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attachActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: on API 24+ the activity detaches here, and below that in onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detachActivity();
        }
    }

    public void onUnselectAlbumButtonClick(View v) {
        if (this.glassRing != null && this.pendingAction == null) {
            // Outside forced selection the selection is cleared and the menu hidden; during it the
            // click cancels forced selection instead.
            if (!this.forcedSelection) {
                this.pile.helper.setSelected(-1);
                this.glassRing.hideMenu();
            } else {
                onCancelForcedAlbumSelection(null);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain so the current preference and multi-window state take
        // effect when focus returns from dialogs or other windows.
        if (hasFocus) {
            applyUiVisibility();
        }
    }
}
