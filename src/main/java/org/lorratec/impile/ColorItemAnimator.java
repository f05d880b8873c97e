package org.lorratec.impile;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.support.v7.widget.aw;
import android.support.v7.widget.dg;
import android.support.v7.widget.eb;

final class ColorItemAnimator extends aw {

    /**
     * Both record a ColorItemInfo bound to the holder, so pre- and post-layout info carry
     * themeColor.
     */
    public final dg d(eb viewHolder) {
        ColorItemInfo i = new ColorItemInfo();
        i.bind(viewHolder);
        return i;
    }

    public final dg e(eb viewHolder) {
        ColorItemInfo i = new ColorItemInfo();
        i.bind(viewHolder);
        return i;
    }

    /**
     * Returns true for every holder.
     */
    public final boolean h(eb viewHolder) {

        return true;
    }

    public final boolean a(eb oldHolder, eb newHolder, dg preLayoutInfo, dg postLayoutInfo) {

        ColorItemInfo preInfo = (ColorItemInfo) preLayoutInfo;
        ColorItemInfo postInfo = (ColorItemInfo) postLayoutInfo;
        ColorViewHolder holder = (ColorViewHolder)newHolder;
        // Animates from the old theme color to the new one over 80 ms, interpolated as ARGB. The
        // casts require ColorItemInfo and ColorViewHolder.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), preInfo.themeColor, postInfo.themeColor);
        animator.setDuration(80);
        animator.addUpdateListener(new ColorUpdateListener(this, holder));
        animator.addListener(new ColorAnimEndListener(this, oldHolder, newHolder));
        animator.start();
        // Returns false after starting the animation itself.
        return false;
    }
}
