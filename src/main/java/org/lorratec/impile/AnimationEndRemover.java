/*
 * Finishes the force-select panel's exit: when the animator ends, the panel is removed from the
 * root layout, then either the queued pending action runs once or the ring's sources are reset.
 */
package org.lorratec.impile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class AnimationEndRemover extends AnimatorListenerAdapter {

    private MainActivity activity;

    AnimationEndRemover(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        activity.forceSelectPanel.clearAnimation();
        activity.rootLayout.removeView(activity.forceSelectPanel);
        // Clearing pendingAction after it runs keeps it from firing twice; without one, glassRing
        // must be non-null.
        if(activity.pendingAction != null) {    // execute post animation action
            activity.pendingAction.run();
            activity.pendingAction = null;
        } else activity.glassRing.resetSources();
    }
}
