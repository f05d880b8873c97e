/*
 * Item-animator holder info that also records the card background color whenever setFrom is given
 * a PileAdapter holder. For other holders, themeColor keeps its previous value, and the base class
 * always captures the bounds.
 */
package org.lorratec.impile;

import android.support.v7.widget.RecyclerView;

final class ThemeAdapter extends RecyclerView.ItemAnimator.ItemHolderInfo {
    int themeColor;

    ThemeAdapter() {}

    @Override
    public final RecyclerView.ItemAnimator.ItemHolderInfo setFrom(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof PileAdapter) {
            PileAdapter pileHolder = (PileAdapter) viewHolder;
            themeColor = ((CountBadgeView) pileHolder.itemView).getCardBackgroundColor().getDefaultColor();
        }
        return super.setFrom(viewHolder);
    }
}
