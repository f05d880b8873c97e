/*
 * Scroll listener that calls the activity's centerCurrentAlbum each time the RecyclerView's scroll
 * state becomes idle; the dragging and settling states are ignored.
 */
package org.lorratec.impile;

import android.support.v7.widget.RecyclerView;

final class StateListener extends RecyclerView.OnScrollListener {
    private MainActivity activity;

    StateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            activity.centerCurrentAlbum();
        }
    }
}
