/*
 * Wraps a plain text list so that the row at the chosen position plays a one-shot animation the
 * next time it is built. getView starts the animation on that row, and AnimationEndListener ends
 * the cycle by resetting selectedPosition to -1.
 */
package org.lorratec.impile;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import java.util.List;

final class AnimatedArrayAdapter extends ArrayAdapter {
    /**
     * Position of the row to animate, or -1 when none is pending.
     */
    int selectedPosition;
    private Animation animation;

    public AnimatedArrayAdapter(Context ctx, int res, List objects) {
        super(ctx, android.R.layout.simple_list_item_1, objects);
        selectedPosition = -1;
        animation = AnimationUtils.loadAnimation(ctx, R.anim.dirchooser_prev_dir);
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (selectedPosition != -1 && selectedPosition == position) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Keeps the list from recycling this view while the animation runs (API 16 and
                // up).
                v.setHasTransientState(true);
            }
            // One Animation object serves every row, so each start replaces the listener and only
            // the latest animated view gets its end callback.
            animation.setAnimationListener(new AnimationEndListener(this, v));
            v.startAnimation(animation);
        }
        return v;
    }
}
