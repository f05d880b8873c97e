/*
 * Deferred call that, when run, makes the given Desktop load a directory from the stored item list
 * and path.
 */
package org.lorratec.impile;

import java.util.ArrayList;

final class LoadPathTask implements Runnable {
    private String path;
    private ArrayList items;
    private Desktop source;

    LoadPathTask(GlassButtonRing selector, Desktop dst, ArrayList l, String p) {
        source = dst;
        items = l;
        path = p;
    }

    @Override
    public final void run() {
        source.loadDirectory(items, path);
    }
}
