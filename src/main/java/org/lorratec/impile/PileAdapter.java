package org.lorratec.impile;

public final class PileAdapter extends android.support.v7.widget.eb {
    /**
     * Passes the CountBadgeView straight to the superclass constructor.
     */
    public PileAdapter(CountBadgeView countBadgeView) {
        super(countBadgeView);
    }
}
