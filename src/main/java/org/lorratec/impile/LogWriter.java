/*
 * A Writer that buffers characters and sends each finished line to Log.v with the tag
 * GlSurfaceView; flush and close emit any partial line.
 */
package org.lorratec.impile;

import android.util.Log;

import java.io.Writer;

final class LogWriter extends Writer {
    private final StringBuilder sb = new StringBuilder();

    @Override
    public final void close() {
        flushBuilder();
    }

    @Override
    public final void flush() {
        flushBuilder();
    }

    /**
     * Newlines are never buffered, and an empty line produces no log entry, since empty buffers
     * are skipped.
     */
    @Override
    public final void write(char[] buf, int offset, int count) {
        for (int i = 0; i < count; i++) {
            char c = buf[offset + i];
            if (c == '\n') {
                flushBuilder();
            } else {
                sb.append(c);
            }
        }
    }

    private void flushBuilder() {
        if (sb.length() > 0) {
            Log.v("GlSurfaceView", sb.toString());
            sb.delete(0, sb.length());
        }
    }
}
