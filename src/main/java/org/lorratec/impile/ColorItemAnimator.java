package org.lorratec.impile;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import java.util.List;

final class ColorItemAnimator extends DefaultItemAnimator {

    /**
     * Both record a ThemeAdapter bound to the holder, so pre- and post-layout info carry
     * themeColor.
     */
    public final ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder,
            int changeFlags, List<Object> payloads) {
        ThemeAdapter i = new ThemeAdapter();
        i.setFrom(viewHolder);
        return i;
    }

    public final ItemHolderInfo recordPostLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder) {
        ThemeAdapter i = new ThemeAdapter();
        i.setFrom(viewHolder);
        return i;
    }

    /**
     * Returns true for every holder.
     */
    public final boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {

        return true;
    }

    public final boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {

        ThemeAdapter preInfo = (ThemeAdapter) preLayoutInfo;
        ThemeAdapter postInfo = (ThemeAdapter) postLayoutInfo;
        PileAdapter holder = (PileAdapter)newHolder;
        // Animates from the old theme color to the new one over 80 ms, interpolated as ARGB. The
        // casts require ThemeAdapter and PileAdapter.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), preInfo.themeColor, postInfo.themeColor);
        animator.setDuration(80);
        animator.addUpdateListener(new AnimatorUpdater(this, holder));
        animator.addListener(new ColorAnimEndListener(this, oldHolder, newHolder));
        animator.start();
        // Returns false after starting the animation itself.
        return false;
    }
}
