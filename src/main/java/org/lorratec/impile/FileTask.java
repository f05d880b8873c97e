/*
 * Value object for one file job: source, destination, an operation code and the result holder to
 * fill, plus delivery flags that the four-argument constructor leaves at 0.
 */
package org.lorratec.impile;

import java.io.File;

/**
 * One queued file operation for the media worker (Desktop.runFileTask). Flags 101 deliver the
 * result on the UI thread, 0 on the GL thread.
 */
final class FileTask {
    static final int DELIVER_UI = 101;

    final File src;
    final File dst;
    final int op;
    final OperationResult result;
    final int flags;

    FileTask(File src, File dst, int op, OperationResult result) {
        this(src, dst, op, result, 0);
    }

    FileTask(File src, File dst, int op, OperationResult result, int flags) {
        this.src = src;
        this.dst = dst;
        this.op = op;
        this.result = result;
        this.flags = flags;
    }
}
