package org.lorratec.impile;

final class ScrollToItemRunnable implements Runnable {

    private MainActivity activity;
    private String query;

    ScrollToItemRunnable(MainActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    public final void run() {
        // Selects the item whose path equals the query, then scrolls the strip to it.
        final int pos = activity.albumPanel.adapter.indexOfPath(query);
        activity.albumPanel.adapter.selectItem(pos);
        // -1 means no match. selectItem still receives it, but positions are not reset and nothing
        // scrolls.
        if (pos != -1) {
            if (activity.slideView instanceof
                    SlideContentFrameLayout)
                ((SlideContentFrameLayout) activity.
                        slideView).resetPositions
                        (activity.slideOpen);
            // scroll to the found item
            if(activity.slideOpen) activity.recycler.a(
                    activity.folderKey, pos);
            else activity.recycler.c(pos);
        }
    }
}
