/*
 * Deferred call that finishes loading one file entry on the given Desktop when the task runs.
 */
package org.lorratec.impile;

final class LoadEntryTask implements Runnable {
    private FileEntry entry;
    private Desktop source;

    LoadEntryTask(GlassButtonRing selector, Desktop dst, FileEntry e) {
        source = dst;
        entry = e;
    }

    @Override
    public final void run() {
        source.finishLoad(entry);
    }
}
