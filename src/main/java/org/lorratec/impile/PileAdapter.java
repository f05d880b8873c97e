/*
 * RecyclerView.ViewHolder whose item view is the CountBadgeView passed to the constructor.
 */
package org.lorratec.impile;

import android.support.v7.widget.RecyclerView;

public final class PileAdapter extends RecyclerView.ViewHolder {
    public PileAdapter(CountBadgeView countBadgeView) {
        super(countBadgeView);
    }
}
