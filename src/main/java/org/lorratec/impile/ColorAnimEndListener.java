/*
 * Reports the end of a change animation to the item animator for each holder involved.
 */
package org.lorratec.impile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;

/**
 * Tells the item animator that the colour change of an album item is over.
 */
final class ColorAnimEndListener extends AnimatorListenerAdapter {
    private final ColorItemAnimator animator;
    private final RecyclerView.ViewHolder oldHolder;
    private final RecyclerView.ViewHolder newHolder;

    ColorAnimEndListener(ColorItemAnimator animator, RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
        this.animator = animator;
        this.oldHolder = oldHolder;
        this.newHolder = newHolder;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animator.dispatchAnimationFinished(newHolder);
        // When the change ran on one holder, old and new are the same object and it is reported
        // finished only once.
        if (oldHolder != newHolder) {
            animator.dispatchAnimationFinished(oldHolder);
        }
    }
}
