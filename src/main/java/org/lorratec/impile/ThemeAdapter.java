package org.lorratec.impile;

final class ThemeAdapter extends android.support.v7.widget.dg {
    int themeColor;

    private ThemeAdapter() {}

    ThemeAdapter(byte ignored) {
        this();
    }

    @Override
    public final android.support.v7.widget.dg a(android.support.v7.widget.eb viewHolder) {
        if (viewHolder instanceof PileViewHolder) {
            PileViewHolder pileHolder = (PileViewHolder) viewHolder;
            themeColor = ((CountBadgeView) pileHolder.countBadge).getTextColors().getDefaultColor();
        }
        return super.a(viewHolder);
    }
}
