/*
 * Finishes one animated-row cycle started by AnimatedArrayAdapter.getView. When the animation
 * ends, it releases the view's transient state on API 16 and up so the list may recycle it again.
 */
package org.lorratec.impile;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {
    private AnimatedArrayAdapter adapter;
    private View view;

    AnimationEndListener(AnimatedArrayAdapter animatedArrayAdapter, View v) {
        adapter = animatedArrayAdapter;
        view = v;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // nop
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAnimationEnd(Animation animation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setHasTransientState(false);
        }
        // Resetting to -1 stops later getView calls for the same position from replaying the
        // animation.
        adapter.setSelectedPosition(-1);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nop
    }
}
