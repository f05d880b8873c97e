package org.lorratec.impile;

final class QueryListener implements MessageListener {

    private MainActivity activity;

    QueryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMessage(String path) {
        // Each message path becomes a source refresh task queued on the ring's GL thread. Ignored
        // without a ring.
        if (activity.glassRing != null)
            activity.glassRing.queueEvent
                    (new SourceRefreshTask(
                            activity.glassRing, path));
    }
}
