/*
 * Stores per-photo data set field by field through setters, with setPosition recording where and
 * at what scale and angle the photo sits on the pile and marking it placed. Two paths duplicate a
 * descriptor: copy builds a new one in memory, and writeToParcel with the Parcel constructor sends
 * one through a Parcel. Both carry the same subset (name, bucket, appearMode, the six placement
 * floats and the two flags), so uri, size, dates, MIME type, thumbnail and the other metadata fall
 * back to their defaults on the duplicate.
 */
package org.lorratec.impile;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a photo's metadata and its placement on the pile (point, offset, scale, angle), plus the
 * placed and portrait flags.
 */
class PhotoDescriptor extends NamedItem implements Parcelable {

    /**
     * The platform looks up this static field by the name CREATOR to rebuild descriptors from a
     * Parcel.
     */
    public final static Creator CREATOR = new PhotoDescriptorCreator();
    private Bitmap thumbnail;
    private long dateAdded, dateModified, dateTaken;
    private String mimeType;
    private Uri uri;
    private int width, height;

    private String name;
    /**
     * One field backs both setOrientation/getOrientation and setAppearMode/getAppearMode, so the
     * two pairs always read and write the same value.
     */
    private int appearMode = 0;
    private String bucket;
    private boolean placed, portrait;
    private float pointX, pointY, offsetX, offsetY, scale, angle;
    private int rotation;
    /**
     * Starts at 1 and is neither parcelled nor copied, so a duplicate always comes back with 1.
     */
    private int sampleSize = 1;
    private long fileSize, dateDeleted;

    /**
     * Sets only the uri; name stays null, so getPath returns null until setName is called.
     */
    public PhotoDescriptor(Uri uri) {

        this.uri = uri;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Only appearMode, name, bucket, placement
     * and the two flags are carried. Uri, size, dates, MIME type, thumbnail and rotation stay at
     * their defaults.
     */
    protected PhotoDescriptor(Parcel in) {
        appearMode = in.readInt();
        name = in.readString();
        bucket = in.readString();
        pointX = in.readFloat();
        pointY = in.readFloat();
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        scale = in.readFloat();
        angle = in.readFloat();
        // Each flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        placed = in.readByte() != 0;
        portrait = in.readByte() != 0;
    }

    /**
     * Used by copy as its starting point; the name also serves as the value getPath returns.
     */
    public PhotoDescriptor(String name) { this.name = name; }

    /**
     * The offset is kept apart from placement: setPosition leaves offsetX and offsetY as they
     * were.
     */
    public final void setOffset(float x, float y) {

        offsetX = x; offsetY = y;
    }

    /**
     * Writes the same field as setAppearMode, so whichever of the two is called last wins.
     */
    public final void setOrientation(int orientation) { this.appearMode = orientation; }

    public final void setDateAdded(long dateAdded) { this.dateAdded = dateAdded; }

    public final void setThumbnail(Bitmap bitmap) { thumbnail = bitmap; }

    /**
     * Placing a photo always marks it placed; portrait comes from the caller.
     */
    public final void setPosition(PointF point, float scale, float angle, boolean portrait) {

        pointX = point.x; pointY = point.y;
        this.scale = scale; this.angle = angle;
        placed = true; this.portrait = portrait;
    }

    public final void setUri(Uri uri) { this.uri = uri; }

    public final void setName(String name) { this.name = name; }

    public final void setWidth(int width) { this.width = width; }

    public final void setDateModified(long dateModified) { this.dateModified = dateModified; }

    public final void setBucket(String bucket) { this.bucket = bucket; }

    public final void setHeight(int height) { this.height = height; }

    public final void setDateTaken(long dateTaken) { this.dateTaken = dateTaken; }

    public final void setMimeType(String mimeType) { this.mimeType = mimeType; }

    /**
     * Becomes true through setPosition, or through a copy or Parcel whose source was placed; no
     * setter clears it.
     */
    public final boolean isPlaced() { return placed; }

    /**
     * Returns the name field; no separate path is stored.
     */
    public final String getPath() { return name; }

    public final void setRotation(int rotation) { this.rotation = rotation; }

    /**
     * 0 tells the platform that the parcelled data holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public final String getBucket() { return bucket; }

    public final float getPointX() { return pointX; }

    public final float getPointY() { return pointY; }

    public final float getOffsetX() { return offsetX; }

    public final float getOffsetY() { return offsetY; }

    public final float getScale() { return scale; }

    public final float getAngle() { return angle; }

    public final boolean isPortrait() { return portrait; }

    public final int getOrientation() { return appearMode; }

    public final int getWidth() { return width; }

    public final int getHeight() { return height; }

    public final Bitmap getThumbnail() { return thumbnail; }

    public final int getRotation() { return rotation; }
    public final int getSampleSize() { return sampleSize; }
    public final void setSampleSize(int sampleSize) { this.sampleSize = sampleSize; }
    public final long getFileSize() { return fileSize; }
    public final void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public final long getDateDeleted() { return dateDeleted; }
    public final void setDateDeleted(long dateDeleted) { this.dateDeleted = dateDeleted; }
    /** How the photo appears on the pile (TiledPhoto.runAction); getOrientation reads it too. */
    public final int getAppearMode() { return appearMode; }
    public final void setAppearMode(int appearMode) { this.appearMode = appearMode; }

    public final long getDateAdded() { return dateAdded; }

    public final long getDateModified() { return dateModified; }

    public final long getDateTaken() { return dateTaken; }

    public final String getMimeType() { return mimeType; }

    public final Uri getUri() { return uri; }

    /**
     * Duplicates only the parcelled fields. If the source holds sampleSize 4 and a thumbnail, the
     * copy has sampleSize 1 and no thumbnail.
     */
    public final PhotoDescriptor copy() {

        PhotoDescriptor copy = new PhotoDescriptor(name);
        copy.bucket = bucket;
        copy.appearMode = appearMode;
        copy.pointX = pointX; copy.pointY = pointY;
        copy.offsetX = offsetX; copy.offsetY = offsetY;
        copy.scale = scale; copy.angle = angle;
        copy.portrait = portrait; copy.placed = placed;
        return copy;
    }

    /**
     * The order here defines the parcel format; the Parcel constructor must read the same eleven
     * values in the same sequence.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appearMode);
        dest.writeString(name);
        dest.writeString(bucket);
        dest.writeFloat(pointX);
        dest.writeFloat(pointY);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeFloat(scale);
        dest.writeFloat(angle);
        dest.writeByte((byte) (placed ? 1 : 0));
        dest.writeByte((byte) (portrait ? 1 : 0));
    }
}
