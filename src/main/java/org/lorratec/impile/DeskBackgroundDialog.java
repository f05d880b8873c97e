/*
 * Dialog fragment that shows the desk background grid and acts as the grid's own
 * BackgroundSelectionListener. texIdx drives the highlighted cell, and a click forwards the index
 * to the BackgroundPickListener and then dismisses. The listener is looked up at attach time, from
 * the host activity or else the target fragment. onAttach(Activity) does the lookup below API 23
 * and onAttach(Context) from API 23 on, so each attach runs it once. texIdx is set through
 * setTexIdx and survives recreation through the saved bundle.
 */
package org.lorratec.impile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;

public final class DeskBackgroundDialog extends DialogFragment implements BackgroundSelectionListener {

    /**
     * Absolute index into ImPile.previewPaths, matched against the adapter's position plus four.
     */
    private int texIdx;

    /**
     * Stays null when neither the activity nor the target fragment implements the interface; a
     * click then only dismisses.
     */
    private BackgroundPickListener listener = null;

    public DeskBackgroundDialog() {
        super();
    }

    @Override
    public int getSelectedIndex() {
        return texIdx;
    }

    @Override
    public void onItemSelected(int index) {
        if (listener != null) {
            listener.onBackgroundSelected(index);
        }
        // Dismisses even when there is no listener, so a click always closes the dialog.
        dismiss();
    }

    public void setTexIdx(int texIdx) {
        this.texIdx = texIdx;
    }

    @TargetApi(23)
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework's onAttach(Context) also calls this overload, so the lookup
        // here runs only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (activity instanceof BackgroundPickListener) {
                listener = (BackgroundPickListener) activity;
            } else {
                Fragment f = this.getTargetFragment();
                if (f instanceof BackgroundPickListener) {
                    listener = (BackgroundPickListener) f;
                }
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Activity-based overload skips its lookup on these versions, so this is the only
        // place the listener is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = this.getActivity();
            if (activity instanceof BackgroundPickListener) {
                listener = (BackgroundPickListener) activity;
            } else {
                Fragment f = this.getTargetFragment();
                if (f instanceof BackgroundPickListener) {
                    listener = (BackgroundPickListener) f;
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
            // The key must match the one written in onSaveInstanceState.
            texIdx = state.getInt("DeskBackgroundSelector_texIdx");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // toggle system UI
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // requestFeature has to come before the dialog's content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The window is made non-focusable while the activity's system UI visibility is copied
        // onto it; the show listener clears the flag afterwards.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        int visibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(visibility);
        dialog.setOnShowListener(new BackgroundDialogShowListener(this, window));

        // update content
        View root = inflater.inflate(R.layout.desk_bg_selector, container, false);

        // configure the view
        GridView grid = (GridView) root.findViewById(R.id.deskBgGridView);
        // Passing this fragment makes getSelectedIndex return texIdx and routes clicks to
        // onItemSelected.
        grid.setAdapter(new BackgroundAdapter(getActivity(), this));

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment reports nothing.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("DeskBackgroundSelector_texIdx", texIdx);
    }
}
