/*
 * Binds one grid cell to its absolute preview index and passes that index to the adapter's
 * selection listener on click.
 */
package org.lorratec.impile;

import android.view.View;

final class BackgroundClickListener implements View.OnClickListener {
    private BackgroundAdapter adapter;
    private int position;

    BackgroundClickListener(BackgroundAdapter adapter, int args) {
        this.adapter = adapter;
        position = args;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.onItemSelected(position);
    }
}
