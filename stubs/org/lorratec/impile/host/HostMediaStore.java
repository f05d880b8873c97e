/*
 * Host stand-in for the device's media store (test scope only): a ContentProvider for the
 * authority "media", backed by SQLite, answering the images table the app queries, inserts,
 * updates and deletes, with change notifications, and serving a row's image file (what
 * Thumbnails.getThumbnail opens). scan() is the media scanner's part: it indexes real image files,
 * dated from EXIF or else from the file's modification time. Rows come only from inserts and scans.
 */
package org.lorratec.impile.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class HostMediaStore extends ContentProvider {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static HostMediaStore instance;
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        instance = this;
        helper = new SQLiteOpenHelper(getContext(), "host_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // ON CONFLICT REPLACE makes a second row for the same _data delete the first, so a
                // rescan gives the file a new _id. The platform's scanner instead updates the
                // existing row and keeps its id.
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE ON CONFLICT REPLACE,"
                        + " _size INTEGER, _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER,"
                        + " datetaken INTEGER, mime_type TEXT, description TEXT, isprivate INTEGER, latitude REAL,"
                        + " longitude REAL, orientation INTEGER, mini_thumb_magic INTEGER, width INTEGER, height INTEGER,"
                        + " bucket_id INTEGER, bucket_display_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The row selection of uri: all images, or one row ANDed with the given selection. */
    private static String where(Uri uri, String selection) {
        // Any path of more than three segments is taken as one row, with its last segment as the
        // id. The platform's provider matches full uri patterns and rejects unknown ones.
        if (uri.getPathSegments().size() <= 3) {
            return selection;
        }
        String row = "_id=" + ContentUris.parseId(uri);
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query("images", projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        // Every cursor watches the whole images Uri, whatever uri was queried, where the
        // platform's provider registers the queried uri.
        c.setNotificationUri(getContext().getContentResolver(), IMAGES);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() <= 3) {
            return "vnd.android.cursor.dir/image";
        }
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The row's image file, read-only: the platform's store serves it for a thumbnail (type image/*). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (uri.getPathSegments().size() <= 3 || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // mode is ignored and the file always opens read-only, where the platform's provider
            // honours write modes.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // uri is ignored: every insert goes to images, and the returned Uri is built on the
        // external images Uri, where the platform routes by the uri given.
        ContentValues v = new ContentValues(values);
        File file = new File(v.getAsString("_data"));
        putIfAbsent(v, "_display_name", file.getName());
        putIfAbsent(v, "title", file.getName());
        putIfAbsent(v, "date_added", System.currentTimeMillis() / 1000);
        putIfAbsent(v, "_size", file.length());
        putIfAbsent(v, "date_modified", file.lastModified() / 1000);
        putIfAbsent(v, "mime_type", URLConnection.guessContentTypeFromName(file.getName()));
        putBucket(v, file);
        long id = helper.getWritableDatabase().insert("images", null, v);
        if (id < 0) {
            return null;
        }
        changed();
        return ContentUris.withAppendedId(IMAGES, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        if (v.containsKey("_data")) {
            putBucket(v, new File(v.getAsString("_data")));
        }
        int rows = helper.getWritableDatabase().update("images", v, where(uri, selection), selectionArgs);
        if (rows > 0) {
            changed();
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().delete("images", where(uri, selection), selectionArgs);
        if (rows > 0) {
            changed();
        }
        return rows;
    }

    private static void putIfAbsent(ContentValues v, String key, Object value) {
        if (!v.containsKey(key) && value != null) {
            if (value instanceof Long) {
                v.put(key, (Long) value);
            } else {
                v.put(key, value.toString());
            }
        }
    }

    /** The bucket columns the platform derives from the parent folder. */
    private static void putBucket(ContentValues v, File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            putIfAbsent(v, "bucket_id", (long) parent.getPath().toLowerCase().hashCode());
            putIfAbsent(v, "bucket_display_name", parent.getName());
        }
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(IMAGES, null);
    }

    /**
     * The media scanner's part: indexes an image file from its contents, each image of a folder,
     * or drops the row of a file that is gone.
     */
    public static void scan(File file) {
        HostMediaStore store = instance;
        File[] files = file.isDirectory() ? file.listFiles() : new File[] {file};
        for (File f : files == null ? new File[0] : files) {
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            boolean hidden = f.getName().startsWith(".") || new File(f.getParentFile(), ".nomedia").exists();
            if (!f.exists()) {
                store.delete(IMAGES, "_data=?", new String[] {f.getPath()});
            } else if (f.isFile() && !hidden && mime != null && mime.startsWith("image/")) {
                ContentValues v = new ContentValues();
                v.put("_data", f.getPath());
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), bounds);
                v.put("width", bounds.outWidth);
                v.put("height", bounds.outHeight);
                long taken = -1;
                try {
                    ExifInterface exif = new ExifInterface(f.getPath());
                    taken = exif.getDateTime();
                    v.put("orientation", exif.getRotationDegrees());
                } catch (Exception e) {
                    v.put("orientation", 0);
                }
                // Without a date in the file, the platform's store takes the file's modification time.
                v.put("datetaken", taken != -1 ? taken : f.lastModified());
                store.insert(IMAGES, v);
            }
        }
    }
}
