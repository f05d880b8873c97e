/*
 * Animator listener that clears any view animation left on the activity's forceSelectPanel once
 * the animator it is attached to ends.
 */
package org.lorratec.impile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class ClearAnimationListener extends AnimatorListenerAdapter {
    private MainActivity activity;

    ClearAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        activity.forceSelectPanel.clearAnimation();
    }
}
