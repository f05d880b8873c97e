/*
 * Passes each frame of a ValueAnimator to the held PileAdapter's item view, applying the animated
 * Integer as its card background color.
 */
package org.lorratec.impile;

import android.animation.ValueAnimator;
import android.view.View;

final class AnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    private PileAdapter holder;

    AnimatorUpdater(ColorItemAnimator colorItemAnimator, PileAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The item view must be a CountBadgeView, and the animator must produce Integer values, or
        // the casts throw.
        final View v = holder.itemView;
        ((CountBadgeView) v).setCardBackgroundColor((Integer) animation.getAnimatedValue());
    }
}
