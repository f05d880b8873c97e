/*
 * Parcelable creator that rebuilds a PhotoDescriptor from a Parcel and allocates typed arrays for
 * unparceling.
 */
package org.lorratec.impile;

import android.os.Parcel;
import android.os.Parcelable;

final class PhotoDescriptorCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new PhotoDescriptor(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PhotoDescriptor[size];
    }
}
