/*
 * Defers the pile helper's updateItems call, capturing the list and the reset flag so it can run
 * later on whichever thread executes it.
 */
package org.lorratec.impile;

import java.util.ArrayList;

final class ListUpdateRunnable implements Runnable {

    private MainActivity activity;
    private ArrayList list;
    private boolean reset;

    ListUpdateRunnable(MainActivity activity, ArrayList list,
                              boolean reset) {
        this.activity = activity;
        this.list = list;
        this.reset = reset;
    }

    @Override
    public final void run() {
        activity.pile.helper.updateItems(list, reset);
    }
}
