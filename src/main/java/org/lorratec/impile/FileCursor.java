/*
 * Presents recycle-bin records through the Cursor interface, under MediaStore image column names
 * plus "count", "source_dir" and "date_deleted". The constructor turns each RecycleRecord into a
 * FileEntry2 once. getColumnIndex maps column names to fixed indexes, and getInt, getLong and
 * getString switch on those same indexes to read the entry at the current position. The move
 * methods keep position between -1, before the first row, and getCount(), after the last, and only
 * the row positions in between may be read.
 */
package org.lorratec.impile;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

final class FileCursor implements Cursor {

    /**
     * Holds one FileEntry2 per record that was read without error, in input order, and does not
     * change after construction.
     */
    private final ArrayList entries;

    private boolean closed = false;
    /**
     * Starts at -1, before the first row, so a move onto a row must come before any column read.
     */
    private int position = -1;

    public FileCursor(ArrayList files) {

        entries  = new ArrayList(files.size());

        for (int i = 0; i < files.size(); i++) {

            RecycleRecord record = (RecycleRecord) files.get(i);

            // The name and parent shown come from the original path, while path and size come from
            // the file inside the bin.
            File f = new File(record.getOriginalPath());

            FileEntry2 entry = new FileEntry2();

            // If any step throws, the record is skipped, so getCount() can be smaller than
            // files.size().
            try {

                String parentPath = f.getParent();

                entry.name = f.getName();
                // A path with no parent component gets "/", so the source_dir column never reads
                // as null.
                entry.parentPath = parentPath != null ? parentPath : "/";
                entry.path = record.getBinFile().getPath();
                // The deletion time goes into dateTaken and is read back through the date_deleted
                // column, index 10.
                entry.dateTaken = record.getDeletedTime();
                entry.size = record.getBinFile().length();

            } catch (Exception ex) {

                continue;
            }

            entries.add(entry);
        }
    }

    @Override
    public final void close() {

        // Only sets the flag; entries stay readable afterwards.
        closed = true;
    }

    @Override
    public final int getCount() {

        return(entries.size());
    }

    @Override
    public final int getPosition() {

        return(position);
    }

    @Override
    public final boolean isClosed() {

        return(closed);
    }

    @Override
    public final int getInt(int column) {

        // Only column 7, count, has a value: the total number of entries, the same on every row.
        // Any other column, including _ID at 1, gives 0.
        switch (column) {

            case 7: {

                return(entries.size());
            }

            default: {

                return(0);
            }
        }
    }

    @Override
    public final long getLong(int column) {

        // Columns other than 8 (size) and 10 (date_deleted) give 0, so DATE_TAKEN at index 5 reads
        // as 0.
        long result = 0;

        switch (column) {

            case 8: {

                // Reads the entry at position with no range check, so a read at -1 or getCount()
                // throws IndexOutOfBoundsException.
                FileEntry2 entry = (FileEntry2) entries.get(position);

                result = entry.size;

                break;
            }

            case 10: {

                FileEntry2 entry = (FileEntry2) entries.get(position);

                result = entry.dateTaken;

                break;
            }
        }

        return(result);
    }

    @Override
    public final String getString(int column) {

        // Columns 4 (the bin file path), 6 (the original name) and 9 (the original folder) have
        // values, and any other gives null.
        String result = null;

        switch (column) {

            case 4: {

                FileEntry2 entry = (FileEntry2) entries.get(position);

                result = entry.path;

                break;
            }

            case 6: {

                FileEntry2 entry = (FileEntry2) entries.get(position);

                result = entry.name;

                break;
            }

            case 9: {

                FileEntry2 entry = (FileEntry2) entries.get(position);

                result = entry.parentPath;

                break;
            }
        }

        return(result);
    }

    @Override
    public final int getColumnIndex(String columnName) {

        // These are the only indexes the getters understand; a name not listed gives -1.
        switch (columnName) {

            case MediaStore.Images.Media._ID: {

                return(1);
            }

            case MediaStore.Images.Media.DATA: {

                return(4);
            }

            case MediaStore.Images.Media.DATE_TAKEN: {

                return(5);
            }

            case MediaStore.Images.Media.DISPLAY_NAME: {

                return(6);
            }

            case "count": {

                return(7);
            }

            case MediaStore.Images.Media.SIZE: {

                return(8);
            }

            case "source_dir": {

                return(9);
            }

            case "date_deleted": {

                return(10);
            }
        }

        return(-1);
    }

    /**
     * The overrides from here on return fixed values or do nothing. No observers, notifications or
     * extras are kept, and no column names are reported.
     */
    @Override
    public final String[] getColumnNames() { return(new String[0]); }

    @Override
    public final int getColumnIndexOrThrow(String columnName) { return(0); }

    @Override
    public final String getColumnName(int columnIndex) { return(null); }

    @Override
    public final int getColumnCount() { return(0); }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) { }

    @Override
    public final byte[] getBlob(int columnIndex) { return(new byte[0]); }

    @Override
    public final boolean isFirst() {

        // On an empty cursor both isFirst and isLast are false.
        return(entries.size() > 0 && position == 0);
    }

    @Override
    public final boolean isLast() {

        return(entries.size() > 0 && position == entries.size() - 1);
    }

    @Override
    public final short getShort(int columnIndex) { return(0); }

    @Override
    public final double getDouble(int columnIndex) { return(0); }

    @Override
    public final boolean isBeforeFirst() {

        return(position == -1);
    }

    @Override
    public final boolean isAfterLast() {

        // An empty cursor is after its last row wherever it stands.
        return(entries.isEmpty() || position == entries.size());
    }

    @Override
    public final float getFloat(int columnIndex) { return(0); }

    @Override
    public final void setNotificationUri(ContentResolver cr, Uri uri) { }

    @Override
    public final void deactivate() { }

    @Override
    public final boolean isNull(int columnIndex) { return(false); }

    @Override
    public final Uri getNotificationUri() { return(null); }

    @Override
    public final void registerDataSetObserver(DataSetObserver observer) { }

    @Override
    public final boolean requery() { return(false); }

    @Override
    public final Bundle getExtras() { return(null); }

    @Override
    public final void registerContentObserver(ContentObserver observer) { }

    @Override
    public final Bundle respond(Bundle extras) { return(null); }

    @Override
    public final boolean getWantsAllOnMoveCalls() { return(false); }

    @Override
    public final void setExtras(Bundle extras) { }

    @Override
    public final int getType(int columnIndex) { return(0); }

    @Override
    public final void unregisterContentObserver(ContentObserver observer) { }

    @Override
    public final boolean move(int offset) {

        // Returns true for any target from -1 through getCount(), the off-row ends included. With
        // 3 entries at position 2, move(1) lands on 3 and returns true, while move(2) would need
        // 4, so it returns false and position stays 2.
        int movedPosition = position + offset;

        if (movedPosition >= -1 && movedPosition <= entries.size()) {

            position = movedPosition;

            return(true);
        }

        return(false);
    }

    @Override
    public final boolean moveToPosition(int position) {

        // Takes the same range as move; a target outside -1 through getCount() leaves position
        // unchanged.
        if (position >= -1 && position <= entries.size()) {

            this.position = position;

            return(true);
        }

        return(false);
    }

    @Override
    public final boolean moveToFirst() {

        // When there are no entries this fails and position is left where it was.
        if (entries.size() > 0) {

            position = 0;

            return(true);
        }

        return(false);
    }

    @Override
    public final boolean moveToLast() {

        if (entries.size() > 0) {

            position = entries.size() - 1;

            return(true);
        }

        return(false);
    }

    @Override
    public final boolean moveToNext() {

        // From the last row it steps past it, to entries.size(), and returns false.
        if (position + 1 < entries.size()) {

            position++;

            return(true);
        }

        position = entries.size();

        return(false);
    }

    @Override
    public final boolean moveToPrevious() {

        // From the first row it steps back to -1 and returns false.
        if (position - 1 >= 0) {

            position--;

            return(true);
        }

        position = -1;

        return(false);
    }

    @Override
    public final void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) { }
}
