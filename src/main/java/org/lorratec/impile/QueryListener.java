package org.lorratec.impile;

final class QueryListener implements MessageListener {

    private MainActivity activity;

    QueryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMessage(String path) {
        // Each message path becomes a source refresh task posted to the ring. Ignored without a
        // ring.
        if (activity.ring != null)
            activity.ring.post
                    (new SourceRefreshTask(
                            activity.ring, path));
    }
}
