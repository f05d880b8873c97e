/*
 * Runs three desks in a ring, indexed 0 to 2, and the queue that feeds them photos. enqueue puts
 * desks and file tasks on taskQueue for the worker side. There, processDesk copies a desk's
 * request under its lock, queries the source, decodes previews and hands each photo to
 * PileRenderer.surfaceView.loadPhoto, while runFileTask performs the file operation named by its
 * op and posts the result. count, inFlight and limit decide how many photos to ask for, and dealt
 * keeps a path from being dealt again. generation, bumped by open and pauseAll, makes late worker
 * results be dropped. setupBuffers must run before draw, and loadDesks creates or reloads the
 * desks for each new GL context.
 */
package org.lorratec.impile;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One of the three desks of the ring: its source (nothing, an album folder, the recycle bin or
 * images shared into the app), its pile of photos, undo stack, earlier batches and background,
 * drawn into its own framebuffer. The statics hold the desks, their GL objects and the media
 * worker's queue. Desk state belongs to the GL thread; what the worker reads is guarded by the
 * desk's own lock.
 */
final class Desktop {
    /**
     * Values of mode. HOME has no source: sourceKey gives null for it, and processDesk only
     * decodes waiting descriptors, dealing nothing.
     */
    static final int HOME = 0;
    static final int ALBUM = 1;
    static final int BIN = 2;
    static final int SELECTION = 3;

    private static final String TAG = "ImPile.Desktop";
    /**
     * readRow reads these by position, so the column order here and the indexes 0 to 9 there must
     * change together.
     */
    private static final String[] PHOTO_COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MIME_TYPE};
    /** Longest side of a preview bitmap, in pixels. */
    private static final int PREVIEW_SIZE = 512;

    /**
     * Mixes desks, file tasks and other work items; it is guarded by its own monitor, and enqueue
     * keeps at most one entry per desk.
     */
    static final ArrayDeque taskQueue = new ArrayDeque();
    static final WorkItem idleTask = new WorkItem(3);
    static ContentResolver resolver;
    /** The media-store watcher; null while not watching. */
    static CursorWatcher mediaWatcher;
    static final Desktop[] desks = new Desktop[3];
    /**
     * The desk's size in world units: surface pixels times PileRenderer.pixelSize, set by
     * setupBuffers.
     */
    static float deskWidth;
    static float deskHeight;
    /**
     * One framebuffer and colour texture per desk, by desk index; 0 means none on the current
     * context, and draw then does nothing.
     */
    static final int[] fboIds = new int[3];
    static final int[] fboTextures = new int[3];
    static final int[] vboIds = new int[1];
    private static final int[] depthBuffers = new int[3];
    /** Photos flung toward a neighbour desk: {photo, destination, asked for an album}. */
    private static final ArrayList<Object[]> transfers = new ArrayList<>();
    /** The newest image of each folder at the last album list, for thumbnails of unchanged folders. */
    private static final HashMap<String, String> newestImages = new HashMap<>();
    /**
     * Set by loadDesks; addNewPhoto compares against it to send calls from other threads through
     * the surface view.
     */
    private static volatile Thread glThread;
    /**
     * Null before the first setupBuffers, so the first layout never swaps axes.
     */
    private static Boolean lastPortrait;

    final int index;
    /**
     * Volatile because the worker reads it; open changes it under the desk's lock together with
     * the rest of the request.
     */
    private volatile int mode = HOME;
    private volatile String path;
    private String title;
    private ArrayList selection;
    private volatile int background;
    private volatile int posX;
    /**
     * How many photos the pile aims to hold; growLimit raises it and open resets it to the detail
     * level.
     */
    private int limit = PileRenderer.detailLevel;
    // Guarded by this desk's lock: the worker's request.
    private volatile int generation;
    /**
     * Photos on the pile that count against limit; put-back photos are left out of it.
     */
    private int count;
    /**
     * Photos taken by the worker that have neither arrived nor been given up; arrived() lowers it,
     * but not below zero.
     */
    private int inFlight;
    /**
     * Set when the listing must be queried again; the worker clears it when it takes the request.
     */
    private boolean stale = true;
    /**
     * Makes the next request re-read the listing only, with want forced to 0.
     */
    private boolean listingOnly;
    /**
     * Descriptors without a preview, waiting for the worker to decode them before they reach the
     * pile.
     */
    private final ArrayList<PhotoDescriptor> fill = new ArrayList<>();
    /**
     * Descriptors of put-back photos; they stay here across the worker's decode, so neither
     * processDesk nor addNewPhoto counts them.
     */
    private final HashSet<PhotoDescriptor> uncounted = new HashSet<>();
    /** Paths dealt from the listing since the source was opened. */
    private final HashSet<String> dealt = new HashSet<>();
    // The worker's copy of the source listing.
    private ArrayList<PhotoDescriptor> rows;
    // GL thread only.
    private ArrayList listing = new ArrayList();
    /**
     * Bottom to top: the last photo is drawn last and hitTest checks it first.
     */
    final ArrayList<TiledPhoto> pile = new ArrayList<>();
    private final ArrayDeque<PhotoDescriptor> undo = new ArrayDeque<>();
    /**
     * Earlier batches, pushed by snapshot and popped by restoreSnapshot, newest first.
     */
    private final ArrayDeque<PhotoDescriptor[]> snapshots = new ArrayDeque<>();
    private final int[] backgroundTexture = new int[1];
    /**
     * Chooses which quad draw uses: the repeated tile or the stretched wallpaper.
     */
    private boolean backgroundTiled;
    /**
     * True while the framebuffer needs redrawing; draw leaves it set only while something still
     * moves.
     */
    private boolean dirty = true;

    static {
        // Queued before the worker thread is created, so the item is already waiting when it
        // starts.
        enqueue(new WorkItem(1));
        Thread worker = new Thread(new MediaWorker(), "MediaWorker");
        worker.setDaemon(true);
        worker.start();
    }

    Desktop(int index) {
        this.index = index;
        // Index 4 is the lowest that loadBackground reads from the assets; with no such entry, 0
        // gives the plain colour.
        background = ImPile.displayPaths != null && ImPile.displayPaths.length > 4 ? 4 : 0;
    }

    // ---------------------------------------------------------------- worker side

    static void enqueue(Object item) {
        synchronized (taskQueue) {
            // A desk already queued is not added again: processDesk reads the desk's request when
            // it runs, so one entry serves every change made in the meantime. Waiters are woken
            // either way.
            if (!(item instanceof Desktop) || !taskQueue.contains(item)) {
                taskQueue.addLast(item);
            }
            taskQueue.notifyAll();
        }
    }

    /** Submits the delete, recycle or transfer task of a photo once its decoder has let go of the file. */
    static void cancelTask(FileTask task) {
        enqueue(task);
    }

    static void wakeThread() {
        synchronized (taskQueue) {
            taskQueue.notifyAll();
        }
    }

    /** Asks for the album list to be rebuilt, with the current desk's album selected. */
    static void stopThread() {
        enqueue(new WorkItem(4));
    }

    static void runFileTask(FileTask task) {
        OperationResult result = task.result;
        PathResult pr = new PathResult();
        int code;
        try {
            // op picks the call: 0 copy, 1 move, 2 restore into dst, 3 delete, 4 recycle, 5
            // restore to the folder in the bin record, 6 empty the bin, 7 count bin files and
            // their total bytes.
            switch (task.op) {
                case 0:
                    code = FileHelper.copyFile(task.src, task.dst, pr);
                    break;
                case 1:
                    code = FileHelper.moveFile(task.src, task.dst, pr);
                    break;
                case 2:
                    code = FileHelper.restoreFile(task.src, task.dst, pr);
                    break;
                case 3:
                    code = FileHelper.deleteFile(task.src);
                    break;
                case 4:
                    code = FileHelper.moveToRecycle(task.src, pr);
                    break;
                case 5: {
                    RecycleRecord record = FileHelper.findRecord(task.src);
                    // 10 is the same code the catch block reports for any failure.
                    code = record == null ? 10
                            : FileHelper.restoreFile(task.src, new File(record.getOriginalPath()).getParentFile(), pr);
                    break;
                }
                case 6:
                    code = FileHelper.emptyTrash();
                    break;
                case 7: {
                    ArrayList records = FileHelper.getAllRecords();
                    long bytes = 0;
                    for (Object record : records) {
                        bytes += ((RecycleRecord) record).getBinFile().length();
                    }
                    // The result for op 7 is {number of records, total bytes}; for example, two
                    // bin files of 1000 and 500 bytes give {2, 1500}.
                    result.setResult(new long[] {records.size(), bytes});
                    code = 0;
                    break;
                }
                default:
                    code = 10;
                    break;
            }
        } catch (Throwable t) {
            Log.e(TAG, "File task " + task.op + " failed", t);
            code = 10;
            if (task.op == 7) {
                // A failed count still reports a two-element array of zeros, so the reader sees
                // the same shape as on success.
                result.setResult(new long[2]);
            }
        }
        try {
            result.setCode(code);
            result.setMessage(pr.path);
            // DELIVER_UI results are run on the main thread; the others are queued on the GL
            // thread, and with no surface view they are not delivered.
            if (task.flags == FileTask.DELIVER_UI) {
                ImPile.runOnMainThread(result);
            } else if (PileRenderer.surfaceView != null) {
                PileRenderer.surfaceView.queueEvent(result);
            }
        } catch (Throwable t) {
            Log.e(TAG, "File task result not delivered", t);
        }
    }

    /** Serves the desk's pending request: completes descriptors without a preview, then deals photos. */
    static void processDesk(Desktop desk) {
        try {
            int gen;
            int sourceMode;
            String key;
            String folder;
            ArrayList uris;
            boolean requery;
            int want;
            ArrayList<PhotoDescriptor> fills;
            // Takes the whole request under the lock so it is consistent, then works without the
            // lock. Moved fill descriptors count as in flight unless they are put-back ones.
            synchronized (desk) {
                gen = desk.generation;
                sourceMode = desk.mode;
                key = desk.sourceKey();
                folder = desk.path;
                uris = desk.selection;
                fills = new ArrayList<>(desk.fill);
                desk.fill.clear();
                for (PhotoDescriptor pd : fills) {
                    if (!desk.uncounted.contains(pd)) {
                        desk.inFlight++;
                    }
                }
                requery = desk.stale || desk.rows == null;
                desk.stale = false;
                // Example: limit 12, count 8 and inFlight 2 give want 2. A negative want deals
                // nothing, since the pick loop stops at once; listingOnly forces 0.
                want = desk.listingOnly ? 0 : desk.limit - desk.count - desk.inFlight;
                desk.listingOnly = false;
            }
            // Decoded outside the lock; a descriptor whose file cannot be read is dropped and
            // leaves the in-flight count.
            for (PhotoDescriptor pd : fills) {
                if (complete(pd, pd.getPath())) {
                    PileRenderer.surfaceView.loadPhoto(desk, pd);
                } else {
                    desk.forget(pd);
                }
            }
            // A HOME desk has no listing: only the waiting descriptors above are served.
            if (sourceMode == HOME) {
                return;
            }
            // The new rows become the worker's copy. Their paths go to the GL thread tagged with
            // the source key, and loadDirectory ignores them if the desk has since opened another
            // source.
            if (requery) {
                ArrayList<PhotoDescriptor> newRows = queryRows(sourceMode, folder, uris);
                ArrayList paths = new ArrayList(newRows.size());
                for (PhotoDescriptor row : newRows) {
                    paths.add(row.getPath());
                }
                desk.rows = newRows;
                PileRenderer.surfaceView.queueEvent(new LoadPathTask(PileRenderer.surfaceView, desk, paths, key));
            }
            ArrayList<PhotoDescriptor> picks = new ArrayList<>();
            float originX;
            synchronized (desk) {
                // The desk was opened anew or paused while the listing was read, so nothing from
                // the old request is dealt.
                if (desk.generation != gen) {
                    return;
                }
                // Rows are taken in query order. dealt.add is false for a path already dealt, so
                // each path is dealt at most once until restoreSnapshot or open releases it.
                for (PhotoDescriptor row : desk.rows) {
                    if (picks.size() >= want) {
                        break;
                    }
                    if (desk.dealt.add(row.getPath())) {
                        picks.add(row);
                    }
                }
                desk.inFlight += picks.size();
                // New photos start at the desk's posX converted to world units and measured from
                // the left edge, so posX 0 gives -deskWidth / 2; their y is the top edge,
                // deskHeight / 2.
                originX = desk.posX * PileRenderer.pixelSize - deskWidth / 2;
            }
            for (PhotoDescriptor row : picks) {
                PhotoDescriptor pd = describe(row);
                pd.setOffset(originX, deskHeight / 2);
                pd.setAppearMode(2);
                // Checked per photo, since the desk may change during the decodes. arrived stops
                // at zero, which matters when open has already reset inFlight.
                if (desk.generation == gen && complete(pd, row.getPath())) {
                    PileRenderer.surfaceView.loadPhoto(desk, pd);
                } else {
                    desk.arrived();
                }
            }
            // The entry carries the generation and key read at the start; finishLoad on the GL
            // thread uses them to ignore a stale pass and to ask for more if the pile is still
            // short.
            FileEntry entry = new FileEntry(desk);
            entry.setValues(gen, key);
            PileRenderer.surfaceView.queueEvent(new LoadEntryTask(PileRenderer.surfaceView, desk, entry));
        } catch (Throwable t) {
            Log.e(TAG, "Desk " + desk.index + " not served", t);
        }
    }

    /** The source's photos, in the order they are dealt; the preview is left to complete(). */
    private static ArrayList<PhotoDescriptor> queryRows(int sourceMode, String folder, ArrayList uris) {
        ArrayList<PhotoDescriptor> result = new ArrayList<>();
        if (sourceMode == BIN) {
            // Bin rows come from the recycle records, with name, size, original folder and
            // deletion time but no media-store uri.
            FileCursor c = new FileCursor(FileHelper.getAllRecords());
            try {
                while (c.moveToNext()) {
                    PhotoDescriptor row = new PhotoDescriptor(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
                    row.setValues(0, c.getString(c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                    row.setFileSize(c.getLong(c.getColumnIndex(MediaStore.Images.Media.SIZE)));
                    row.setBucket(c.getString(c.getColumnIndex("source_dir")));
                    row.setDateDeleted(c.getLong(c.getColumnIndex("date_deleted")));
                    result.add(row);
                }
            } finally {
                c.close();
            }
        } else if (sourceMode == ALBUM) {
            // Newest-modified first, ties broken by descending id; this is the dealing order.
            Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTO_COLUMNS, "bucket_id=?",
                    new String[] {GlUtils.hashKey(folder)}, "date_modified DESC, _id DESC");
            try {
                while (c != null && c.moveToNext()) {
                    PhotoDescriptor row = readRow(c);
                    // A row is kept only when the file's parent is exactly the folder path.
                    if (folder.equals(new File(row.getPath()).getParent())) {
                        row.setBucket(folder);
                        result.add(row);
                    }
                }
            } finally {
                GlUtils.closeCursorQuietly(c);
            }
        } else if (sourceMode == SELECTION && uris != null) {
            for (Object o : uris) {
                Uri uri = (Uri) o;
                PhotoDescriptor row = null;
                // file uris are taken as paths, with their last segment as the name; content uris
                // are looked up in the media store. Other schemes, and rows without a path, are
                // skipped.
                if ("file".equals(uri.getScheme())) {
                    row = new PhotoDescriptor(uri.getPath());
                    row.setValues(0, uri.getLastPathSegment());
                } else if ("content".equals(uri.getScheme())) {
                    Cursor c = resolver.query(uri, PHOTO_COLUMNS, null, null, null);
                    try {
                        if (c != null && c.moveToFirst()) {
                            row = readRow(c);
                        }
                    } finally {
                        GlUtils.closeCursorQuietly(c);
                    }
                }
                if (row != null && row.getPath() != null) {
                    row.setBucket(new File(row.getPath()).getParent());
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static PhotoDescriptor readRow(Cursor c) {
        PhotoDescriptor row = new PhotoDescriptor(c.getString(1));
        row.setUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
        row.setValues(0, c.getString(2));
        row.setFileSize(c.getLong(3));
        row.setDateTaken(c.getLong(4));
        row.setDateModified(c.getLong(5));
        row.setWidth(c.getInt(6));
        row.setHeight(c.getInt(7));
        row.setRotation(c.getInt(8));
        row.setMimeType(c.getString(9));
        return row;
    }

    /** A new descriptor with a listing row's file facts, so that each photo gets its own preview. */
    private static PhotoDescriptor describe(PhotoDescriptor row) {
        PhotoDescriptor pd = new PhotoDescriptor(row.getPath());
        pd.setValues(0, row.getName());
        pd.setUri(row.getUri());
        pd.setBucket(row.getBucket());
        pd.setFileSize(row.getFileSize());
        pd.setDateTaken(row.getDateTaken());
        pd.setDateModified(row.getDateModified());
        pd.setDateDeleted(row.getDateDeleted());
        pd.setRotation(row.getRotation());
        pd.setMimeType(row.getMimeType());
        return pd;
    }

    /**
     * Completes a descriptor from its file: size, bounds, the preview (subsampled by a power of two
     * to at most PREVIEW_SIZE) and, for a photo without them, name, uri and deletion date. False
     * when the file cannot be decoded.
     */
    private static boolean complete(PhotoDescriptor pd, String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass reads the size without allocating pixels; a size of 0 or less means
        // the file is not a decodable image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return false;
        }
        int sample = 1;
        // Doubles until the longer side fits: 4000 x 3000 tries 4000, 2000 and 1000, then 500 at
        // sample 8, which is at most 512.
        while (Math.max(width, height) / sample > PREVIEW_SIZE) {
            sample <<= 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap preview = BitmapFactory.decodeFile(filePath, options);
        if (preview == null) {
            return false;
        }
        pd.setThumbnail(preview);
        pd.setSampleSize(sample);
        pd.setWidth(width);
        pd.setHeight(height);
        pd.setFileSize(file.length());
        if (pd.getName() == null) {
            // A file inside a directory named .ImPile_trash is looked up as a bin file and takes
            // its original name and deletion time from the record. Any other file takes its own
            // name and its media-store uri, which is null when the media store has no row for it.
            RecycleRecord record = file.getParentFile() != null && file.getParentFile().getName().equals(".ImPile_trash")
                    ? FileHelper.findRecord(file) : null;
            if (record != null) {
                pd.setValues(0, new File(record.getOriginalPath()).getName());
                pd.setDateDeleted(record.getDeletedTime());
            } else {
                pd.setValues(0, file.getName());
                pd.setUri(mediaUri(filePath));
            }
        }
        return true;
    }

    private static Uri mediaUri(String filePath) {
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[] {filePath}, null);
        try {
            return c != null && c.moveToFirst()
                    ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
        } finally {
            GlUtils.closeCursorQuietly(c);
        }
    }

    /** The album list: one item per folder holding images, newest image first within a folder. */
    static ArrayList getItemsFor(boolean full) {
        ArrayList result = new ArrayList();
        Cursor c = null;
        try {
            c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED},
                    null, null, "date_modified DESC");
            // Insertion order keeps the query's newest-first order, so the first row seen for a
            // folder is its newest image. That row gives the folder's date, taken from
            // DATE_MODIFIED, and is remembered in newest.
            LinkedHashMap<String, SortablePhoto> folders = new LinkedHashMap<>();
            HashMap<String, String> newest = new HashMap<>();
            while (c != null && c.moveToNext()) {
                String filePath = c.getString(1);
                String dir = filePath != null ? new File(filePath).getParent() : null;
                if (dir == null) {
                    continue;
                }
                SortablePhoto item = folders.get(dir);
                if (item == null) {
                    item = new SortablePhoto();
                    item.folderPath = dir;
                    // The same hashKey of the folder that queryRows sends as bucket_id.
                    item.name = GlUtils.hashKey(dir);
                    item.displayName = new File(dir).getName();
                    item.dateTaken = c.getLong(4);
                    item.secondaryStorage = !FileHelper.isPrimaryStorage(new File(dir));
                    folders.put(dir, item);
                    newest.put(dir, filePath);
                }
                item.photoCount++;
            }
            int size = ImPile.getAppResources().getDimensionPixelSize(R.dimen.album_item_size);
            for (Map.Entry<String, SortablePhoto> e : folders.entrySet()) {
                String image = newest.get(e.getKey());
                // With full false, a thumbnail is decoded only for folders whose newest image
                // differs from the previous list.
                if (full || !image.equals(newestImages.get(e.getKey()))) {
                    e.getValue().thumbnail = decodeSmall(image, size);
                }
                result.add(e.getValue());
            }
            // Replaced after each list, so the next call compares against this one.
            newestImages.clear();
            newestImages.putAll(newest);
            Collections.sort(result);
        } catch (Throwable t) {
            Log.e(TAG, "Album list failed", t);
            // Any failure yields an empty list rather than a partial one.
            result.clear();
        } finally {
            GlUtils.closeCursorQuietly(c);
        }
        return result;
    }

    private static Bitmap decodeSmall(String filePath, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = 1;
        // Doubles the sample while the shorter side would still be at least size after the next
        // halving: with size 200, a 4000 x 3000 image stops at 8, giving 500 x 375.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize <<= 1;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    // ---------------------------------------------------------------- GL objects and saved state

    static void setupBuffers(int width, int height) {
        deskWidth = width * PileRenderer.pixelSize;
        deskHeight = height * PileRenderer.pixelSize;
        // A non-zero id means objects from an earlier call on this context, and they are deleted
        // before new ones are made. pauseAll zeroes the ids when the context goes away.
        if (fboIds[0] != 0) {
            GLES20.glDeleteFramebuffers(3, fboIds, 0);
            GLES20.glDeleteTextures(3, fboTextures, 0);
            GLES20.glDeleteRenderbuffers(3, depthBuffers, 0);
            GLES20.glDeleteBuffers(1, vboIds, 0);
        }
        // RGBA with 8-bit channels when useRgb888 is set, otherwise 16-bit RGB 565.
        int format = PileRenderer.useRgb888 ? GLES20.GL_RGBA : GLES20.GL_RGB;
        int type = PileRenderer.useRgb888 ? GLES20.GL_UNSIGNED_BYTE : GLES20.GL_UNSIGNED_SHORT_5_6_5;
        GLES20.glGenTextures(3, fboTextures, 0);
        GLES20.glGenRenderbuffers(3, depthBuffers, 0);
        GLES20.glGenFramebuffers(3, fboIds, 0);
        for (int i = 0; i < 3; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTextures[i]);
            // Null data allocates texture storage at surface size without filling it; each desk
            // gets its own colour texture and 16-bit depth buffer.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, type, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffers[i]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIds[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTextures[i], 0);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffers[i]);
        }
        // Rebinds the default framebuffer and unbinds the texture, so later drawing goes to the
        // screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // 0..3 the repeated tile (one tile per 256 px), 4..7 the stretched wallpaper, 8..11 the desk.
        float w = deskWidth / 2;
        float h = deskHeight / 2;
        // Each vertex is x, y, z, s, t. For example, a surface 1080 px wide gives u = 4.21875, so
        // the tile repeats that many times across.
        float u = width / 256f;
        float v = height / 256f;
        float[] quads = {
                -w, -h, 0, 0, 0, w, -h, 0, u, 0, -w, h, 0, 0, v, w, h, 0, u, v,
                -w, -h, 0, 0, 0, w, -h, 0, 1, 0, -w, h, 0, 0, 1, w, h, 0, 1, 1,
                -w, -h, 0, 0, 0, w, -h, 0, 1, 0, -w, h, 0, 0, 1, w, h, 0, 1, 1};
        // Direct, native-order storage of 4 bytes per float, as glBufferData takes it.
        FloatBuffer buffer = ByteBuffer.allocateDirect(quads.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(quads).position(0);
        GLES20.glGenBuffers(1, vboIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quads.length * 4, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        boolean portrait = height > width;
        // True only when the orientation changed since the previous call; each photo is told so
        // through layoutTiles.
        boolean swapAxes = lastPortrait != null && lastPortrait != portrait;
        lastPortrait = portrait;
        for (Desktop desk : desks) {
            if (desk != null) {
                for (TiledPhoto photo : desk.pile) {
                    photo.layoutTiles(swapAxes);
                }
                desk.dirty = true;
            }
        }
    }

    static void loadDesks() {
        glThread = Thread.currentThread();
        DesktopDescriptor[] saved = null;
        int current = 0;
        // desks[0] is null only on the first call in the process. The desks are then created and
        // restored from the saved bundle, else from preferences, else left at their defaults.
        if (desks[0] == null) {
            Bundle bundle = ImPile.takeBundle();
            if (bundle != null) {
                bundle.setClassLoader(Desktop.class.getClassLoader());
                Parcelable[] parcels = bundle.getParcelableArray("desks");
                // Only a set of exactly three is used; anything else falls through to preferences.
                if (parcels != null && parcels.length == 3) {
                    saved = new DesktopDescriptor[3];
                    for (int i = 0; i < 3; i++) {
                        saved[i] = (DesktopDescriptor) parcels[i];
                    }
                    current = bundle.getInt("current");
                }
            }
            SharedPreferences prefs = ImPile.getPrefs();
            // Preferences hold only mode, path, title, background and limit, so the desks come
            // back with empty piles, stacks and dealt sets, posX 0 and no selection.
            if (saved == null && prefs.contains("desk_current")) {
                saved = new DesktopDescriptor[3];
                for (int i = 0; i < 3; i++) {
                    String k = "desk" + i + "_";
                    saved[i] = new DesktopDescriptor(prefs.getInt(k + "mode", HOME), prefs.getString(k + "path", null),
                            prefs.getString(k + "title", null), prefs.getInt(k + "background", 4),
                            prefs.getInt(k + "limit", PileRenderer.detailLevel), 0, new PhotoDescriptor[0],
                            new PhotoDescriptor[0], new PhotoDescriptor[0][], null, new String[0]);
                }
                current = prefs.getInt("desk_current", 0);
            }
            for (int i = 0; i < 3; i++) {
                desks[i] = new Desktop(i);
                if (saved != null) {
                    desks[i].restore(saved[i]);
                }
            }
            // An out-of-range saved index falls back to desk 0.
            PileRenderer.currentDesk = desks[current >= 0 && current < 3 ? current : 0];
        } else {
            // A new GL context in the same process: the desks' GL objects died with the old one.
            for (Desktop desk : desks) {
                // Each photo is turned back into a descriptor for the worker to decode again, and
                // is passed to pendingQueue marked recycled; the waiters on that queue are woken.
                synchronized (TiledPhoto.pendingQueue) {
                    for (TiledPhoto photo : desk.pile) {
                        desk.fill.add(photo.buildDescriptor(1));
                        photo.recycled = true;
                        TiledPhoto.pendingQueue.addLast(photo);
                    }
                    TiledPhoto.pendingQueue.notifyAll();
                }
                desk.pile.clear();
                synchronized (desk) {
                    // Zeroed because the descriptors in fill are counted again when the worker
                    // takes them.
                    desk.count = 0;
                    desk.inFlight = 0;
                }
            }
            if (PileRenderer.currentDesk == null) {
                PileRenderer.currentDesk = desks[0];
            }
        }
        for (Desktop desk : desks) {
            // Cleared without deleting, so an id from an ended context is not deleted on the new
            // one.
            desk.backgroundTexture[0] = 0;
            desk.loadBackground(desk.background);
            desk.dirty = true;
            // Every desk is queued so that its waiting descriptors are decoded and its pile
            // refilled.
            enqueue(desk);
        }
        enqueue(new WorkItem(1));
    }

    private void restore(DesktopDescriptor d) {
        mode = d.mode;
        path = d.path;
        title = d.title;
        background = d.background;
        limit = d.limit;
        posX = d.posX;
        // The saved uris become a new list; a SELECTION desk without them opens as HOME.
        selection = d.selection != null ? new ArrayList(java.util.Arrays.asList(d.selection)) : null;
        if (mode == SELECTION && selection == null) {
            mode = HOME;
        }
        for (PhotoDescriptor pd : d.pile) {
            // Saved pile photos go through the worker like any undecoded descriptor, and appear
            // with mode 1.
            pd.setAppearMode(1);
            fill.add(pd);
        }
        Collections.addAll(undo, d.undo);
        Collections.addAll(snapshots, d.snapshots);
        // Whatever the desk still holds (pile, earlier batches, undo stack, photos waiting for a
        // delete confirmation) was dealt before and is not dealt again.
        Collections.addAll(dealt, d.dealt);
    }

    /** The GL thread is ending: the piles become descriptors, kept for loadDesks. */
    static void pauseAll() {
        synchronized (taskQueue) {
            // Queued desks are dropped so the worker does not serve desks whose GL objects are
            // going away.
            for (Iterator it = taskQueue.iterator(); it.hasNext(); ) {
                if (it.next() instanceof Desktop) {
                    it.remove();
                }
            }
        }
        for (Desktop desk : desks) {
            if (desk == null) {
                continue;
            }
            synchronized (desk) {
                // The bump makes any processDesk pass still running drop its picks and its
                // FileEntry.
                desk.generation++;
                desk.count = 0;
                desk.inFlight = 0;
                for (TiledPhoto photo : desk.pile) {
                    // Only idle photos that did not fail are kept; photos mid-animation or failed
                    // are lost.
                    if (!photo.isFailed() && photo.isIdle()) {
                        desk.fill.add(photo.buildDescriptor(1));
                    }
                }
            }
            for (TiledPhoto photo : desk.pile) {
                photo.recycle();
            }
            desk.pile.clear();
        }
        // The ids are zeroed, not deleted, so draw skips the desks and setupBuffers does not
        // delete names from the ended context.
        java.util.Arrays.fill(fboIds, 0);
        java.util.Arrays.fill(fboTextures, 0);
        vboIds[0] = 0;
    }

    static void saveState() {
        DesktopDescriptor[] saved = new DesktopDescriptor[3];
        for (int i = 0; i < 3; i++) {
            Desktop desk = desks[i];
            ArrayList<PhotoDescriptor> pileState = new ArrayList<>();
            // Same filter as pauseAll; descriptors still waiting in fill are saved with the pile
            // so they are not lost.
            for (TiledPhoto photo : desk.pile) {
                if (!photo.isFailed() && photo.isIdle()) {
                    pileState.add(photo.buildDescriptor(1));
                }
            }
            String[] dealt;
            synchronized (desk) {
                pileState.addAll(desk.fill);
                dealt = desk.dealt.toArray(new String[0]);
            }
            saved[i] = new DesktopDescriptor(desk.mode, desk.path, desk.title, desk.background, desk.limit, desk.posX,
                    pileState.toArray(new PhotoDescriptor[0]), desk.undo.toArray(new PhotoDescriptor[0]),
                    desk.snapshots.toArray(new PhotoDescriptor[0][]),
                    desk.selection != null ? (Uri[]) desk.selection.toArray(new Uri[0]) : null, dealt);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("desks", saved);
        bundle.putInt("current", PileRenderer.currentDesk.index);
        ImPile.setBundle(bundle);
    }

    static void savePrefs() {
        SharedPreferences.Editor editor = ImPile.getPrefs().edit();
        editor.putBoolean("is_copy_mode", PileRenderer.copyMode);
        editor.putInt("desk_current", PileRenderer.currentDesk.index);
        for (Desktop desk : desks) {
            String k = "desk" + desk.index + "_";
            // A SELECTION desk is saved as HOME, since its uris are not written to the
            // preferences.
            editor.putInt(k + "mode", desk.mode == SELECTION ? HOME : desk.mode);
            editor.putString(k + "path", desk.path);
            editor.putString(k + "title", desk.title);
            editor.putInt(k + "background", desk.background);
            editor.putInt(k + "limit", desk.limit);
        }
        editor.apply();
    }

    /** The destination of a transfer has a new file: its listing is read again, no photo is dealt for it. */
    static void refreshState(Desktop owner) {
        synchronized (owner) {
            owner.stale = true;
            owner.listingOnly = true;
        }
        enqueue(owner);
    }

    /** Photos waiting for a destination album go back to their desks. */
    static void flushTransfers() {
        // Each waiting photo leaves its source desk and returns to it as a put-back descriptor,
        // outside the limit.
        for (Object[] transfer : transfers) {
            TiledPhoto photo = (TiledPhoto) transfer[0];
            Desktop source = photo.getHost();
            source.pile.remove(photo);
            source.putBackPhoto(photo.getSnapshotDescriptor());
            photo.recycle();
        }
        transfers.clear();
    }

    // ---------------------------------------------------------------- the desk

    Desktop getLeft() {
        // Ring neighbours: index 0 has left 2 and right 1, and index 2 has right 0.
        return desks[(index + 2) % 3];
    }

    Desktop getRight() {
        return desks[(index + 1) % 3];
    }

    /** Renders the desk into its framebuffer; true while a photo moves or animates. */
    boolean draw() {
        if (fboIds[index] == 0) {
            return false;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIds[index]);
        GLES20.glViewport(0, 0, PileRenderer.surfaceWidth, PileRenderer.surfaceHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The background writes no depth, which leaves the depth buffer clear for the photos drawn
        // after it.
        GLES20.glDepthMask(false);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[0]);
        PileRenderer.enableVertexAttribs();
        GLES20.glUniformMatrix4fv(PileRenderer.mvpMatrixUniform, 1, false, PileRenderer.viewProjMatrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture[0]);
        // Starts at vertex 0 for the repeated tile or at 4 for the stretched wallpaper, following
        // the quad layout in setupBuffers.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, backgroundTiled ? 0 : 4, 4);
        PileRenderer.disableVertexAttribs();
        GLES20.glDepthMask(true);
        boolean more = false;
        int top = pile.size() - 1;
        for (int i = 0; i <= top; i++) {
            TiledPhoto photo = pile.get(i);
            // Each photo gets its distance from the top: with 3 photos the bottom one gets 2 and
            // the top one 0. The flag is true only for the selected photo while it is being
            // transformed.
            more |= photo.draw(photo == PileRenderer.selectedPhoto && PileRenderer.transforming, top - i);
        }
        // Failed photos are reaped after the frame, not inside the drawing loop.
        for (Iterator<TiledPhoto> it = pile.iterator(); it.hasNext(); ) {
            TiledPhoto photo = it.next();
            if (photo.isFailed()) {
                it.remove();
                photo.recycle();
            }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, PileRenderer.surfaceWidth, PileRenderer.surfaceHeight);
        dirty = more;
        return more;
    }

    boolean update() {
        // Redraws only when dirty, so an unchanged desk is not drawn and update returns false.
        return dirty && draw();
    }

    /**
     * The desk being left: its photos stop and lose the selection. A photo leaving the pile (flung
     * toward a neighbour desk) keeps the place it had on it, where it comes back if put back.
     */
    void refresh() {
        // Tile requests still waiting for this pile are withdrawn first.
        synchronized (TiledPhoto.pendingQueue) {
            TiledPhoto.pendingQueue.removeAll(pile);
        }
        for (TiledPhoto photo : pile) {
            if (photo.isIdle()) {
                photo.settle();
            }
            photo.stopAnimations();
            PileRenderer.deselectPhoto(photo);
        }
    }

    /** The desk becoming current: drawn again, its photos ask for their tiles. */
    void redrawAll() {
        dirty = true;
        for (TiledPhoto photo : pile) {
            photo.enqueue();
        }
    }

    /** Selects the topmost photo under the world point and brings it to the top. */
    boolean hitTest(PointF world) {
        float[] inverse = new float[16];
        float[] point = new float[4];
        // Top to bottom, so the topmost photo under the point wins.
        for (int i = pile.size() - 1; i >= 0; i--) {
            TiledPhoto photo = pile.get(i);
            // Failed, moving or non-invertible photos cannot be hit.
            if (photo.isFailed() || !photo.isIdle() || !Matrix.invertM(inverse, 0, photo.getMatrix(), 0)) {
                continue;
            }
            Matrix.multiplyMV(point, 0, inverse, 0, new float[] {world.x, world.y, 0, 1}, 0);
            float frame = photo.getRelativeScale();
            // The point is now in the photo's own frame. The hit area is half the size plus the
            // frame margin on each side: a half width of 1 and a margin of 0.05 accept |x| up to
            // 1.05.
            if (Math.abs(point[0]) <= photo.getHalfWidth() + frame && Math.abs(point[1]) <= photo.getHalfHeight() + frame) {
                PileRenderer.selectPhoto(photo);
                pile.remove(i);
                pile.add(photo);
                dirty = true;
                return true;
            }
        }
        PileRenderer.selectPhoto(null);
        return false;
    }

    /** Hands flung photos to their destination desks (any desk's; called for the current one). */
    void transferPhotos() {
        for (Iterator<Object[]> it = transfers.iterator(); it.hasNext(); ) {
            Object[] transfer = it.next();
            TiledPhoto photo = (TiledPhoto) transfer[0];
            Desktop dest = (Desktop) transfer[1];
            Desktop source = photo.getHost();
            FileTask task = null;
            File file = photo.getFilePath() != null ? new File(photo.getFilePath()) : null;
            // Without a file, or from bin to bin, there is nothing to do on disk, so the photo
            // goes back on its source desk outside the limit.
            if (file == null || (dest.mode == BIN && source.mode == BIN)) {
                source.pile.remove(photo);
                source.putBackPhoto(photo.getSnapshotDescriptor());
                photo.recycle();
                it.remove();
                continue;
            } else if (dest.mode == BIN) {
                // Op 4 moves the file into the bin.
                task = new FileTask(file, null, 4, new RecycleTask(dest, source, photo.getSnapshotDescriptor(),
                        photo.getFilePath(), photo.getSnapshotDescriptor(), photo));
            } else if (dest.mode == ALBUM) {
                File dir = new File(dest.path);
                if (source.mode == BIN) {
                    // From the bin, op 2 restores into the album; otherwise op 0 copies in copy
                    // mode and op 1 moves.
                    task = new FileTask(file, dir, 2, new RestoreTask(dest, source, photo.getSnapshotDescriptor(),
                            photo.getSnapshotDescriptor(), photo));
                } else if (PileRenderer.copyMode) {
                    task = new FileTask(file, dir, 0, new CopyTask(dest, source, photo.getSnapshotDescriptor(),
                            photo.getSnapshotDescriptor(), photo));
                } else {
                    task = new FileTask(file, dir, 1, new MoveTask(dest, source, photo.getSnapshotDescriptor(),
                            photo.getSnapshotDescriptor(), photo));
                }
            } else if (transfer[2] == null) {
                transfer[2] = Boolean.TRUE;
                PileRenderer.switchToDesk(dest);
            }
            if (task != null) {
                it.remove();
                source.handOff(photo, task);
            }
        }
    }

    private void handOff(TiledPhoto photo, FileTask task) {
        pile.remove(photo);
        synchronized (this) {
            // The photo leaves the pile for good, so it no longer counts against the limit.
            count--;
        }
        photo.setLoader(task);
        photo.recycle();
    }

    /** This desk is the destination of a photo flung off the source desk's edge. */
    void queueTransfer(TiledPhoto photo) {
        // The third slot stays null until transferPhotos has switched to this desk once.
        transfers.add(new Object[] {photo, this, null});
    }

    void pushUndo(TiledPhoto photo) {
        undo.push(photo.getSnapshotDescriptor());
    }

    void decrementCount() {
        synchronized (this) {
            count--;
        }
    }

    void requestMore() {
        boolean shortOfPhotos;
        synchronized (this) {
            // Example: limit 10, count 7 and inFlight 3 is not short, unless descriptors wait in
            // fill; a HOME desk is not queued here.
            shortOfPhotos = count + inFlight < limit || !fill.isEmpty();
        }
        if (shortOfPhotos && mode != HOME) {
            enqueue(this);
        }
    }

    void markDirty() {
        synchronized (this) {
            stale = true;
        }
    }

    void addNewPhoto(PhotoDescriptor pd) {
        // From another thread, the descriptor goes to surfaceView.loadPhoto, the call the worker
        // also uses for decoded photos.
        if (Thread.currentThread() != glThread) {
            PileRenderer.surfaceView.loadPhoto(this, pd);
            return;
        }
        synchronized (this) {
            // Marked dealt so a later pass over the listing does not deal the same path.
            dealt.add(pd.getPath());
            // Without a preview, the descriptor goes to fill for the worker to decode and does not
            // join the pile yet.
            if (pd.getThumbnail() == null) {
                fill.add(pd);
                enqueue(this);
                return;
            }
            // A put-back descriptor leaves uncounted and skips the count; any other moves from in
            // flight to count.
            if (!uncounted.remove(pd)) {
                count++;
                arrived();
            }
        }
        TiledPhoto photo = new TiledPhoto(pd, this);
        pile.add(photo);
        photo.enqueue();
        dirty = true;
        PileRenderer.surfaceView.requestRender();
    }

    /** Like addNewPhoto, for the result of a transfer; the photo does not count against the limit. */
    void putBackPhoto(PhotoDescriptor pd) {
        synchronized (this) {
            // The descriptor stays in uncounted until it reaches the pile, also across a decode in
            // the worker, so it adds to neither inFlight nor count.
            uncounted.add(pd);
        }
        addNewPhoto(pd);
    }

    /** A descriptor whose file could not be read is dropped (worker). */
    private synchronized void forget(PhotoDescriptor pd) {
        // Put-back descriptors were not counted in flight, so only the others call arrived.
        if (!uncounted.remove(pd)) {
            arrived();
        }
    }

    /** One photo that the worker counted in flight has arrived or will not come. */
    private synchronized void arrived() {
        if (inFlight > 0) {
            inFlight--;
        }
    }

    void removePhotoByPath(String filePath) {
        for (TiledPhoto photo : pile) {
            // Only idle photos that did not fail are taken off, and each one also leaves the
            // count.
            if (photo.isIdle() && !photo.isFailed() && filePath.equals(photo.getFilePath())) {
                decrementCount();
                leave(photo, false);
            }
        }
    }

    /** The user declined the delete confirmation: the photo comes back. */
    void cancelDeletion(PhotoDescriptor pd) {
        PileRenderer.surfaceView.loadPhoto(this, pd);
    }

    /** "Restore" on a bin photo: the bin file goes back to its original folder. */
    void restorePhoto(String filePath) {
        for (TiledPhoto photo : pile) {
            if (filePath.equals(photo.getFilePath())) {
                // Op 5 looks up the bin record to find the original folder; only the first photo
                // with this path is handed off.
                handOff(photo, new FileTask(new File(filePath), null, 5,
                        new RestoreFailTask(this, photo.getSnapshotDescriptor(), photo)));
                return;
            }
        }
    }

    boolean isBinMode() {
        return mode == BIN;
    }

    /** A photo leaves the pile: it slides off and is reaped once gone. */
    private static void leave(TiledPhoto photo, boolean upwards) {
        // An undecoded photo has nothing to animate, so it is marked failed and the next draw
        // reaps it.
        if (!photo.decoded) {
            photo.markFailed();
        } else {
            photo.animateOut(upwards);
        }
    }

    private void open(int newMode, String newPath, String newTitle, ArrayList uris) {
        // Idle photos slide off; photos already moving are left to finish.
        for (TiledPhoto photo : pile) {
            if (photo.isIdle()) {
                leave(photo, false);
            }
        }
        undo.clear();
        snapshots.clear();
        // finishLoad reads this listing, so the old source's paths are dropped with it.
        listing = new ArrayList();
        synchronized (this) {
            mode = newMode;
            path = newPath;
            title = newTitle;
            selection = uris;
            // Changed under the lock together with the source, so the worker reads a consistent
            // request; the bump discards work still running for the old source.
            generation++;
            limit = PileRenderer.detailLevel;
            count = 0;
            inFlight = 0;
            stale = true;
            rows = null;
            fill.clear();
            uncounted.clear();
            dealt.clear();
        }
        dirty = true;
    }

    void openBin() {
        open(BIN, null, null, null);
    }

    void openBucket(SortablePhoto folder, boolean isNew) {
        open(ALBUM, folder.folderPath, folder.displayName, null);
        // A new folder is also queued for a scan of its path.
        if (isNew) {
            enqueue(new ScanRequest(folder.folderPath));
        }
    }

    void openHome() {
        open(HOME, null, null, null);
    }

    void loadSelection(ArrayList uris) {
        open(SELECTION, null, null, uris);
        // Unlike the other opens, this one asks for photos right away.
        requestMore();
    }

    void setPosX(int x) {
        posX = x;
    }

    String getCurrentPath() {
        return mode == ALBUM ? path : null;
    }

    String getTitle() {
        // Null for HOME and SELECTION desks.
        return mode == ALBUM ? title : mode == BIN ? ImPile.recycleBinName : null;
    }

    void setActiveIndex(int texIdx) {
        // Creates GL textures, so it has to run on the GL thread.
        loadBackground(texIdx);
        dirty = true;
        PileRenderer.surfaceView.requestRender();
    }

    int getShownIndex() {
        return background;
    }

    void undoLast() {
        if (!undo.isEmpty()) {
            // The popped descriptor goes through addNewPhoto, which sends it to the worker first
            // if it has no preview.
            addNewPhoto(undo.pop());
        }
    }

    void growLimit() {
        synchronized (this) {
            limit++;
        }
        requestMore();
    }

    /** Swipe down: the pile is put aside and slides off; the caller deals the next batch. */
    void snapshot() {
        ArrayList<PhotoDescriptor> batch = new ArrayList<>();
        for (TiledPhoto photo : pile) {
            if (photo.isIdle() && !photo.isFailed()) {
                batch.add(photo.getSnapshotDescriptor());
                leave(photo, false);
            }
        }
        snapshots.push(batch.toArray(new PhotoDescriptor[0]));
        synchronized (this) {
            // The leaving photos stop counting, so the next request can deal up to limit photos
            // again.
            count = 0;
        }
    }

    /** Swipe up: the pile slides off upward and the batch before it comes back. */
    void restoreSnapshot() {
        if (snapshots.isEmpty()) {
            return;
        }
        synchronized (this) {
            for (TiledPhoto photo : pile) {
                if (photo.isIdle() && !photo.isFailed()) {
                    // Their paths are released from dealt, so the listing can deal them again
                    // later.
                    dealt.remove(photo.getFilePath());
                    leave(photo, true);
                }
            }
            count = 0;
            // Added under the lock, so that the worker sees the whole batch in flight at once.
            for (PhotoDescriptor pd : snapshots.pop()) {
                addNewPhoto(pd);
            }
        }
    }

    void loadDirectory(ArrayList items, String key) {
        // A listing for a source other than the current one is ignored.
        if (GlUtils.equalsNullable(key, sourceKey())) {
            listing = items;
        }
    }

    void finishLoad(FileEntry entry) {
        boolean more = false;
        synchronized (this) {
            // Results from an older generation or another source are ignored.
            if (!entry.matches(generation, sourceKey())) {
                return;
            }
            // More is asked for only while the pile is short and the listing still has a path not
            // yet dealt: limit 12, count 10 and inFlight 0, with one undealt path, asks again.
            if (count + inFlight < limit) {
                for (Object p : listing) {
                    if (!dealt.contains(p)) {
                        more = true;
                        break;
                    }
                }
            }
        }
        if (more) {
            requestMore();
        }
    }

    private String sourceKey() {
        // The key that tags listings and entries: the folder path, "bin", "selection", or null for
        // HOME.
        return mode == ALBUM ? path : mode == BIN ? "bin" : mode == SELECTION ? "selection" : null;
    }

    /** Loads background texIdx from the assets: a repeated tile, a stretched wallpaper or a plain colour. */
    private void loadBackground(int texIdx) {
        background = texIdx;
        // The previous texture is deleted first, whichever kind it was.
        if (backgroundTexture[0] != 0) {
            GLES20.glDeleteTextures(1, backgroundTexture, 0);
            backgroundTexture[0] = 0;
        }
        backgroundTiled = false;
        String[] paths = ImPile.displayPaths;
        // Indexes from 4 up to the end of displayPaths are assets; anything else gets the plain
        // colour.
        if (texIdx >= 4 && paths != null && texIdx < paths.length) {
            try (InputStream in = ImPile.getAppContext().getAssets().open(paths[texIdx])) {
                GLES20.glGenTextures(1, backgroundTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture[0]);
                ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, in);
                // Indexes below tileCount repeat, matching the tiled quad whose texture
                // coordinates run past 1; the rest are clamped and stretched once over the desk.
                int wrap = texIdx < ImPile.tileCount ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
                backgroundTiled = texIdx < ImPile.tileCount;
                return;
            } catch (Throwable t) {
                // A failed load drops any half-made texture and falls through to the plain colour.
                Log.w(TAG, "Background " + paths[texIdx] + " not loaded: " + t);
                if (backgroundTexture[0] != 0) {
                    GLES20.glDeleteTextures(1, backgroundTexture, 0);
                    backgroundTexture[0] = 0;
                }
            }
        }
        // A one-pixel texture in a fixed colour, sampled nearest, fills the whole quad.
        Bitmap plain = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xFF37474F);
        GLES20.glGenTextures(1, backgroundTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, plain, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        plain.recycle();
    }
}
