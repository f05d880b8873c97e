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
        final int pos = activity.pile.helper.indexOfPath(query);
        activity.pile.helper.setSelected(pos);
        // -1 means no match. setSelected still receives it, but positions are not reset and nothing
        // scrolls.
        if (pos != -1) {
            if (activity.albumsFrame instanceof
                    SlideContentFrameLayout)
                ((SlideContentFrameLayout) activity.
                        albumsFrame).resetPositions
                        (activity.albumsReady);
            // scroll to the found item
            if(activity.albumsReady) activity.albumsLayoutManager.smoothScrollToPosition(
                    activity.albumsList, null, pos);
            else activity.albumsLayoutManager.scrollToPosition(pos);
        }
    }
}
