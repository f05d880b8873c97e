package org.lorratec.impile;

import android.graphics.Bitmap;

// Helper class for grid image sorting.
final class SortablePhoto implements Comparable {
    Bitmap thumbnail;
    String name;
    String title;
    String path;
    long dateTaken;
    boolean inBin;
    int rotation;

    @Override
    public final int compareTo(Object o) {
        SortablePhoto that = (SortablePhoto) o;
        // Photos outside the bin sort first, then by path string within each group. path must be
        // non-null.
        if (this.inBin == that.inBin) {
            return this.path.compareTo(that.path);
        } else return this.inBin ? 1 : -1;
    }
}
