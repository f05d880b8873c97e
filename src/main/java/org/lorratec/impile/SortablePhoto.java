package org.lorratec.impile;

import android.graphics.Bitmap;

// Helper class for grid image sorting.
final class SortablePhoto implements Comparable {
    Bitmap thumbnail;
    String name;
    String folderPath;
    String displayName;
    long dateTaken;
    boolean secondaryStorage;
    int photoCount;

    @Override
    public final int compareTo(Object o) {
        SortablePhoto that = (SortablePhoto) o;
        // Albums on primary storage sort first, then by displayName within each group.
        // displayName must be non-null.
        if (this.secondaryStorage == that.secondaryStorage) {
            return this.displayName.compareTo(that.displayName);
        } else return this.secondaryStorage ? 1 : -1;
    }
}
