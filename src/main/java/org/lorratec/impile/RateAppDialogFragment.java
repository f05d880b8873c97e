/*
 * Shows the rating dialog with a transparent, untitled window and three buttons. The yes and never
 * buttons store SUPPRESS_RATE_FRAG as true, and not now resets APP_RUN_COUNTER to 0; each of the
 * three then dismisses the dialog.
 */
package org.lorratec.impile;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public final class RateAppDialogFragment extends DialogFragment {

    public RateAppDialogFragment() {
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(false);
    }

    /**
     * The dialog already exists when this runs, so its window is set up here before the layout is
     * inflated.
     */
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // A tap outside the dialog does not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        // The transparent window background means only the inflated layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to come before the dialog receives its content, which happens only
        // after this method returns the view.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Not focusable only until the dialog shows; ShowFlagClearListener clears the flag then.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // keep the activity's system UI state while the dialog is shown
        int systemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        dialog.setOnShowListener(new ShowFlagClearListener(this, window));
        // Inflated with attachToRoot false, because DialogFragment places the returned view in the
        // dialog itself.
        View view = layoutInflater.inflate(R.layout.rate_app, viewGroup, false);
        ((Button) view.findViewById(R.id.rateDlgYes)).setOnClickListener(new RateYesClickListener(this));
        ((Button) view.findViewById(R.id.rateDlgNotNow)).setOnClickListener(new RateNotNowClickListener(this));
        ((Button) view.findViewById(R.id.rateDlgNoNever)).setOnClickListener(new RateNeverClickListener(this));
        return view;
    }
}
