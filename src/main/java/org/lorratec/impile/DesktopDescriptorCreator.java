/*
 * Parcelable creator that rebuilds DesktopDescriptor objects through the Parcel constructor and
 * allocates typed arrays.
 */
package org.lorratec.impile;

import android.os.Parcel;
import android.os.Parcelable;

final class DesktopDescriptorCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new DesktopDescriptor(in);
    }

    @Override
    public Object[] newArray(int i) {
        return new DesktopDescriptor[i];
    }
}
