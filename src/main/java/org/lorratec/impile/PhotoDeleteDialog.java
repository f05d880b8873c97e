/*
 * Dialog fragment asking whether to delete one photo. The text depends on whether recycling
 * already failed, and a thumbnail is shown when one can be loaded. OK and Cancel only set
 * confirmed and dismiss; onDismiss then reports the photo and that flag to the
 * DeleteConfirmListener. Any dismissal, including the back key, reports the flag as it stands,
 * which onCreateView resets to false. The listener is looked up at attach time, split across the
 * onAttach overloads by API level as in DeskBackgroundDialog. photo and recycleFailed survive
 * recreation through the saved bundle.
 */
package org.lorratec.impile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Represents a dialog asking confirmation for a destructive operation
 */
public final class PhotoDeleteDialog extends DialogFragment {

    /**
     * When null, the dialog shows no text or thumbnail, reports nothing on dismiss and saves no
     * state.
     */
    private PhotoDescriptor photo;
    /**
     * Selects the recycle-impossible message instead of the plain delete prompt.
     */
    private boolean recycleFailed;
    /**
     * Package-visible so DeleteOkListener and DeleteCancelListener can set it before dismissing.
     */
    boolean confirmed;

    private DeleteConfirmListener listener = null;

    public PhotoDeleteDialog() {
        super();
    }

    /**
     * Has to be called before the dialog is shown; otherwise photo is null until restored from a
     * saved bundle.
     */
    public void setPhotoInfo(PhotoDescriptor photo, boolean fail) {
        this.photo = photo;
        this.recycleFailed = fail;
    }

    @TargetApi(23)
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 onAttach(Context) also calls this overload, so the lookup here is limited to
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (activity instanceof DeleteConfirmListener) {
                listener = (DeleteConfirmListener) activity;
            } else {
                Fragment f = this.getTargetFragment();
                if (f instanceof DeleteConfirmListener) {
                    listener = (DeleteConfirmListener) f;
                }
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = this.getActivity();
            if (activity instanceof DeleteConfirmListener) {
                listener = (DeleteConfirmListener) activity;
            } else {
                Fragment f = this.getTargetFragment();
                if (f instanceof DeleteConfirmListener) {
                    listener = (DeleteConfirmListener) f;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(false); // we don't need menus here

        // extract state
        if (state != null) {
            // Both keys are present only if photo was non-null at save time; otherwise these read
            // as false and null.
            recycleFailed = state.getBoolean("DelConfirmFrag_RecycleBinFail");
            photo = (PhotoDescriptor) state.getParcelable("DelConfirmFrag_PhotoDescriptor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // toggle system UI
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Touching outside does not close the dialog; it closes through the buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        // The transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The window stays non-focusable while the activity's system UI visibility is copied;
        // DeleteDialogShowListener clears the flag once shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        int visibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(visibility);
        dialog.setOnShowListener(new DeleteDialogShowListener(this, window));

        // Reset on every view creation, so a recreated dialog starts unconfirmed.
        confirmed = false;

        // update content
        View root = inflater.inflate(R.layout.delete_confirm_dialog, container, false);

        Button b = (Button) root.findViewById(R.id.modalDlgOkButton);
        b.setOnClickListener(new DeleteOkListener(this));

        b = (Button) root.findViewById(R.id.modalDlgCancelButton);
        b.setOnClickListener(new DeleteCancelListener(this));

        if (photo != null) {
            // photo name
            TextView lbl = (TextView) root.findViewById(R.id.modalDlgTextView);
            File f = new File(photo.getPath());
            // Only the last path segment is shown; for example, "/sdcard/DCIM/a.jpg" shows as
            // "a.jpg".
            String name = f.getName();
            String msg;
            if (recycleFailed) {
                msg = getResources().getString(R.string.file_recycle_impossible_str, name);
            } else {
                msg = getResources().getString(R.string.file_confirm_delete_str, name);
            }
            lbl.setText(msg);

            // thumbnail
            Context ctx = getActivity().getApplicationContext();
            // The thumbnail is loaded through the application context's resolver.
            ContentResolver resolver = ctx.getContentResolver();
            ImageView thumb = (ImageView) root.findViewById(R.id.modalDlgImageView);
            Bitmap bm = GlUtils.loadImageThumbnail(resolver, photo.getPath());
            // With no bitmap the image view is set to GONE, so it takes no space in the layout.
            if (bm != null) {
                thumb.setImageBitmap(bm);
                thumb.setVisibility(View.VISIBLE);
            } else {
                thumb.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs for every dismissal, but a result is sent only when both a listener and a
        // photo exist.
        if (listener != null) {
            if (photo != null) {
                listener.onDeleteResult(photo, confirmed);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Nothing is saved without a photo, so a recreated dialog also stays empty.
        if (photo != null) {
            state.putBoolean("DelConfirmFrag_RecycleBinFail", recycleFailed);
            state.putParcelable("DelConfirmFrag_PhotoDescriptor", photo);
        }
    }
}
