/*
 * Carries one desk's saved state through a Parcel. writeToParcel and the Parcel constructor handle
 * the same fields in the same order, so changing one means changing the other. The jagged
 * snapshots array has no matching Parcel call, so it travels as a count followed by one typed
 * array per batch.
 */
package org.lorratec.impile;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The saved state of one desk: its source, background, photo limit, fly-in origin, pile, undo
 * stack, earlier batches, shared images and the paths dealt from its source.
 */
final class DesktopDescriptor implements Parcelable {
    public static final Parcelable.Creator CREATOR = new DesktopDescriptorCreator();

    final int mode;
    final String path;
    final String title;
    final int background;
    final int limit;
    final int posX;
    final PhotoDescriptor[] pile;
    final PhotoDescriptor[] undo;
    final PhotoDescriptor[][] snapshots;
    final Uri[] selection;
    final String[] dealt;

    DesktopDescriptor(int mode, String path, String title, int background, int limit, int posX,
                      PhotoDescriptor[] pile, PhotoDescriptor[] undo, PhotoDescriptor[][] snapshots, Uri[] selection,
                      String[] dealt) {
        this.mode = mode;
        this.path = path;
        this.title = title;
        this.background = background;
        this.limit = limit;
        this.posX = posX;
        this.pile = pile;
        this.undo = undo;
        this.snapshots = snapshots;
        this.selection = selection;
        this.dealt = dealt;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If one is added or moved on
     * only one side, every later field is read from the wrong bytes.
     */
    DesktopDescriptor(Parcel in) {
        mode = in.readInt();
        path = in.readString();
        title = in.readString();
        background = in.readInt();
        limit = in.readInt();
        posX = in.readInt();
        pile = (PhotoDescriptor[]) in.createTypedArray(PhotoDescriptor.CREATOR);
        undo = (PhotoDescriptor[]) in.createTypedArray(PhotoDescriptor.CREATOR);
        // The batch count is read first to size the outer array. Each inner batch then takes its
        // own typed array. For example, two batches of 3 and 1 photos arrive as the int 2, then a
        // typed array of 3, then a typed array of 1.
        snapshots = new PhotoDescriptor[in.readInt()][];
        for (int i = 0; i < snapshots.length; i++) {
            snapshots[i] = (PhotoDescriptor[]) in.createTypedArray(PhotoDescriptor.CREATOR);
        }
        selection = in.createTypedArray(Uri.CREATOR);
        dealt = in.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mode);
        out.writeString(path);
        out.writeString(title);
        out.writeInt(background);
        out.writeInt(limit);
        out.writeInt(posX);
        out.writeTypedArray(pile, flags);
        out.writeTypedArray(undo, flags);
        // Writes the count that the Parcel constructor reads to size snapshots before it reads the
        // batches.
        out.writeInt(snapshots.length);
        for (PhotoDescriptor[] snapshot : snapshots) {
            out.writeTypedArray(snapshot, flags);
        }
        out.writeTypedArray(selection, flags);
        out.writeStringArray(dealt);
    }
}
