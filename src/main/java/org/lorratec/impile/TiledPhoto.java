/*
 * Keeps a photo's placement and animations, a GL vertex buffer with one quad per tile plus a
 * preview quad, and a grid of tile textures whose sample size follows the zoom. Each draw call
 * advances fling physics and animations, draws the preview and any loaded tiles, and puts the
 * photo on pendingQueue when the visible tile range or sample size changes. loadTiles runs for
 * photos taken from that queue: it decodes regions through decodeRegion and posts uploadTile or
 * releaseTile to the renderer, while tileStates and the static usedMemory record which tiles are
 * loaded, in flight and charged. A fling that carries the photo off screen ends with draw handing
 * it to the host desk. recycle then queues it once more so loadTiles can close its decoder and
 * refund its memory.
 */
package org.lorratec.impile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Random;

/**
 * One photo on the pile, drawn as a preview quad plus a grid of tiles of up to 512 pixels decoded
 * from the file. The renderer thread draws and owns all GL objects. The loader thread decodes
 * regions and passes uploads to the renderer through queueEvent.
 */
class TiledPhoto {
    /**
     * Bounds of the viewport shrunk by flingOutPadding, in clip-space units. updateViewport writes
     * them and intersectsViewport reads them for every photo.
     */
    private static float clipLeft;
    private static float clipTop;
    private static float clipRight;
    private static float wrapTop;
    private static float wrapLeft;
    private static float clipBottom;
    private static float wrapRight;
    private static float wrapBottom;
    /**
     * Half the diagonal of the viewport in world units. draw multiplies it by invScale to decide
     * how many extra tiles to request around the visible centre.
     */
    private static float halfDiagonal;
    /**
     * Pool of tile bitmaps shared by all photos and built in initialize. decodeRegion borrows a
     * slot, and uploadTile returns it once GL has taken the pixels.
     */
    static BitmapPool tileCache;
    /**
     * Photos waiting for the loader thread. Its monitor guards every add, clear and notify.
     * enqueue adds a photo at most once, but recycle adds it regardless.
     */
    static final ArrayDeque<TiledPhoto> pendingQueue = new ArrayDeque<>();
    /**
     * Decode options shared by every photo and rewritten on each decodeRegion call (sample size,
     * inBitmap), so decodes have to stay on the one loader thread.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private static final Random random = new Random();
    // [0] plain frame texture, [1] frame texture shown when the decoder is unavailable
    private static final int[] blankTextureIds = new int[2];
    /**
     * Kilobytes of tile bitmaps charged across all photos. loadTiles adds tileBytes / (sample *
     * sample) for each tile it loads and subtracts the same amount when the tile is dropped. Once
     * the total reaches 32768, it also releases tiles outside the visible range.
     */
    static int usedMemory = 0;
    /**
     * Fraction of the last column (X) and of the last row (Y) that the image covers. Used as the
     * largest texture coordinate of edge tiles.
     */
    private float edgeScaleX;
    private float edgeScaleY;
    /**
     * World size of one full tile, tileSize * pixelSize.
     */
    private float tileWorldSize;
    /**
     * Half the photo size in world units at zoom 1, derived from the pixel size in layoutTiles.
     */
    private float halfWidth;
    private float halfHeight;
    /**
     * Tile edge in image pixels: the larger dimension rounded to a power of two, capped at 512, so
     * a small photo is one tile.
     */
    int tileSize;
    /**
     * floor(log2(512 / tileSize)), which is 0 for 512-pixel tiles. It is handed to the pool on
     * every acquire.
     */
    private int mipLevel;
    /**
     * Kilobytes of one tile decoded at sample size 1, e.g. 512 * 512 * 2 / 1024 = 512 for a
     * two-byte pixel format.
     */
    volatile int tileBytes = 1024;
    /**
     * Visible tile rectangle (half-open rows and columns) and sample size last chosen by draw.
     * They are written and read under this object's monitor, so loadTiles copies a consistent set.
     */
    volatile int visRowStart;
    volatile int visRowEnd;
    volatile int visColStart;
    volatile int visColEnd;
    volatile int visLevel;
    /**
     * Time of the last physics step, so the next draw integrates velocity over the real gap
     * between frames.
     */
    private long lastFrameTime;
    private long panStartTime;
    private long rotateStartTime;
    private long zoomStartTime;
    private long fadeStartTime;
    private int[] vertexBufferIds;
    /**
     * Kind of the last gesture from onGesture. It decides what happens when the photo is flung off
     * screen: undo, left or right transfer, or delete.
     */
    private int gestureType;
    /**
     * Placement captured by saveDescriptor. While fitted, it keeps the pre-fit placement that
     * restoreDescriptor animates back to.
     */
    private PhotoDescriptor descriptor;
    /**
     * Runnable posted to the renderer when loadTiles cleans up a recycled photo.
     */
    volatile Runnable pendingTask;
    /**
     * File task for this photo. loadTiles hands it to Desktop.cancelTask during cleanup.
     */
    volatile FileTask loader;
    /**
     * Zoom chosen by fitToScreen. Zooming below it while fitted ends the fit in syncFromMatrix.
     */
    private float fitScale;
    /**
     * Entry animation played by runAction, read from the descriptor in bind.
     */
    private int appearMode;
    /**
     * Reciprocal of the effective scale, i.e. model units per world unit. It is 0 when the scale
     * is 0.
     */
    private float invScale;
    /**
     * GL texture names per tile as [row][col]; 0 where nothing is uploaded.
     */
    private int[][] textureIds;
    // Per tile: low 7 bits hold the loaded sample size, 0x80 marks a load in progress
    int[][] tileStates;
    /**
     * Centre of the photo in world units; the model matrix translates by it.
     */
    final PointF position = new PointF();
    private float rotation = 0.0f;
    private volatile float zoom = 0.0f;
    /**
     * Model matrix from the last draw. When the photo is selected it includes gestureMatrix, which
     * syncFromMatrix reads back.
     */
    private final float[] modelMatrix = new float[16];
    /**
     * Point that the fly-in entry animations start from, taken from the descriptor offset.
     */
    private final PointF basePosition = new PointF();
    /**
     * Opacity of the colour overlay. Any non-zero value makes draw switch to the blend shader.
     */
    private float overlayAlpha = 0.0f;
    private final float[] overlayColor = new float[3];
    private final int[] previewTexture = new int[1];
    /**
     * Tile grid size. It stays 0 for photos with no grid, and then tileCount is 0 too.
     */
    int tilesX = 0;
    int tilesY = 0;
    private int tileCount = 0;
    /**
     * Scratch rectangle for region decodes, used only inside loadTiles.
     */
    final Rect tileRect = new Rect();
    BitmapRegionDecoder regionDecoder = null;
    /**
     * Point filled by GlUtils.invertPoint from the model matrix. draw uses it as the centre of the
     * tile range.
     */
    private final PointF visibleCenter = new PointF();
    /**
     * Output of GlUtils.decomposeMatrix, read as zoom, rotation, x, y.
     */
    private float[] stateBuffer = new float[4];
    private boolean buffersReady = false;
    /**
     * True while a decodeThumbnail call is queued, so loadTiles does not queue another.
     */
    boolean loadPending = false;
    private boolean dismissed = false;
    private boolean flinging = false;
    /**
     * Set once the photo has left the whole clip space. From then on draw returns without drawing.
     */
    private boolean edgeBounce = false;
    /**
     * True while fitToScreen's placement is in effect.
     */
    private boolean fitted = false;
    int zoomSteps = 0;
    /**
     * Set when a fling carries the photo out of the padded viewport. draw then speeds it up until
     * it is fully off screen.
     */
    private volatile boolean interrupted = false;
    /**
     * Tells draw that tiles may be loaded and must be drawn, and tells loadTiles that there may be
     * tiles to drop once the preview suffices.
     */
    volatile boolean needsRefresh = false;
    /**
     * Set once the preview texture is uploaded; draw does nothing before that.
     */
    volatile boolean decoded = false;
    /**
     * Stops both drawing and loading. It is set on decode or upload errors and when the photo
     * leaves the screen by undo or delete.
     */
    volatile boolean failed = false;
    volatile boolean recycled = false;
    /**
     * Makes draw use the second blank texture for the frame, because no region decoder could be
     * made.
     */
    volatile boolean fallbackTexture = false;
    /**
     * Set after loadTiles has done its one-time cleanup for a recycled photo.
     */
    boolean released = false;
    /**
     * Fling velocity in world units per second, integrated by draw.
     */
    private PointF velocity = new PointF();
    /**
     * Resting point predicted by onGesture; offscreen records whether it lies outside the padded
     * viewport.
     */
    private PointF flingTarget = new PointF();
    private boolean offscreen = false;
    /**
     * Each animated channel (pan, rotate, zoom, fade) keeps a start value, a target, a start time,
     * a duration in seconds, an interpolator, a running flag and a callback. The start methods
     * fill them, and updateAnimations blends them each frame.
     */
    private PointF panFrom = new PointF();
    private float rotateFrom = 0.0f;
    private float zoomFrom = 0.0f;
    private float fadeFrom = 0.0f;
    private PointF panTo = new PointF();
    private float rotateTo = 0.0f;
    private float zoomTo = 0.0f;
    private float fadeTo = 0.0f;
    private float panDuration = 1.5f;
    private float rotateDuration = 1.0f;
    private float zoomDuration = 2.0f;
    private float fadeDuration = 2.0f;
    private boolean panning = false;
    private boolean zooming = false;
    private boolean rotating = false;
    private boolean fading = false;
    /**
     * A null interpolator means linear progress. Pan keeps one per axis so runAction can ease y
     * alone.
     */
    private Interpolator panInterpolatorX = null;
    private Interpolator panInterpolatorY = null;
    private Interpolator rotateInterpolator = null;
    private Interpolator zoomInterpolator = null;
    private Interpolator fadeInterpolator = null;
    private Runnable panDone = null;
    private Runnable rotateDone = null;
    private Runnable zoomDone = null;
    private Runnable fadeDone = null;
    /**
     * Completion callbacks: fitCallback runs when a fit ends its zoom, and flingCallback runs when
     * the return from a fit does.
     */
    private Runnable fitCallback = new UpdateStateRunnable(this);
    private Runnable flingCallback = new SyncStateRunnable(this);
    private final Desktop host;
    final String filePath;
    final String fileName;
    private final int width;
    private final int height;
    private final Bitmap thumbnail;
    /**
     * Sample size the preview was made at. Tiles are needed only while draw's chosen sample size
     * is below it, and a value of 1 gives the photo no tile grid.
     */
    final int previewSampleSize;
    private final long fileSize;
    /**
     * Dates in milliseconds since the epoch. A value of 0 leaves that line out of
     * getPropertiesText.
     */
    private final long dateTaken;
    private final long dateDeleted;
    private final String title;
    private final Uri uri;

    static {
        // Class loading starts one worker thread at priority 4, one below Thread.NORM_PRIORITY.
        Thread thread = new Thread(new QueueWorkerRunnable(), "GLTextureLoader");
        thread.setPriority(4);
        thread.start();
    }

    /**
     * Copies the descriptor's file facts, lays out tiles and the vertex buffer (nothing happens
     * until pixelSize is set), then places the photo through bind. The layout comes first because
     * bind's random placement sizes the photo from halfWidth and halfHeight.
     */
    TiledPhoto(PhotoDescriptor descriptor, Desktop host) {
        this.host = host;
        this.filePath = descriptor.getPath();
        this.fileName = descriptor.getName();
        this.width = descriptor.getWidth();
        this.height = descriptor.getHeight();
        this.thumbnail = descriptor.getThumbnail();
        this.previewSampleSize = descriptor.getSampleSize();
        this.fileSize = descriptor.getFileSize();
        this.dateTaken = descriptor.getDateTaken();
        this.dateDeleted = descriptor.getDateDeleted();
        this.title = descriptor.getBucket();
        this.uri = descriptor.getUri();
        this.layoutTiles(false);
        this.bind(descriptor);
    }

    /**
     * Clears velocity and fling mode. Animations already running carry on.
     */
    private void stopFling() {
        this.velocity.x = 0.0f;
        this.velocity.y = 0.0f;
        this.flinging = false;
    }

    /**
     * Ends a fit by animating position, rotation and zoom back to the saved descriptor over 0.4 s.
     * fitted is cleared first, so settle and buildDescriptor treat the photo as free again.
     * flingCallback runs when the zoom animation ends.
     */
    private void restoreDescriptor() {
        this.fitted = false;
        PhotoDescriptor saved = this.descriptor.copy();
        this.panTo(new PointF(saved.getPointX(), saved.getPointY()), 0.4f, null, null);
        this.rotateTo(saved.getAngle(), 0.4f, PileRenderer.accelerateInterpolator, null);
        this.zoomTo(saved.getScale(), 0.4f, PileRenderer.accelerateInterpolator, this.flingCallback);
    }

    /**
     * Replaces the descriptor with the current position, zoom, rotation and screen orientation.
     * bind uses the orientation to swap x and y when the placement is restored in the other
     * orientation.
     */
    private void saveDescriptor() {
        PhotoDescriptor state = new PhotoDescriptor(this.filePath);
        state.setPosition(this.position, this.zoom, this.rotation, PileRenderer.isPortrait());
        this.descriptor = state;
    }

    /**
     * Decodes one tile rectangle at the given sample size on the loader thread. It returns null
     * and sets failed when the decoder throws an Exception. When a pooled bitmap is returned,
     * tileCache.lastIndex still names its slot, so loadTiles can pass that slot to uploadTile for
     * release. Each path that gives a slot back sets lastIndex to -1.
     */
    private Bitmap decodeRegion(Rect rect, int inSampleSize) {
        // Reset so that a slot index from an earlier decode is not read by loadTiles after this
        // one.
        TiledPhoto.tileCache.lastIndex = -1;
        // A positive overhang means the tile reaches past the image. For example, the third column
        // of a 1300-pixel-wide image covers 1024..1536, so overRight is 236.
        int overRight = rect.right - this.width;
        int overBottom = rect.bottom - this.height;
        Bitmap tile;
        if(overRight <= 0 && overBottom <= 0) {
            tile = null;
        } else {
            // Edge tiles are drawn into a full-size pooled bitmap
            tile = TiledPhoto.tileCache.acquire(this.mipLevel, inSampleSize);
            // The rectangle is clamped in place to the image, which is why loadTiles sets all four
            // sides again before every tile.
            if(overRight > 0) {
                rect.right = this.width;
            }

            if(overBottom > 0) {
                rect.bottom = this.height;
            }
        }

        try {
            // inSampleSize shrinks each side by that factor, so at 2 a 512-pixel rectangle decodes
            // to 256 pixels.
            TiledPhoto.decodeOptions.inSampleSize = inSampleSize;
            Bitmap region;
            // BitmapRegionDecoder honours inBitmap only from API 16, so older versions take the
            // last branch and get a new bitmap for each region.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A decode target is offered only at sample size 1, where the decoded region is a
                // full tile.
                if(inSampleSize == 1) {
                    if(tile != null) {
                        // The edge tile itself is offered as the target. If the decoder returns
                        // it, the region already sits at its top-left and the code falls through
                        // to return it.
                        TiledPhoto.decodeOptions.inBitmap = tile;
                        region = this.regionDecoder.decodeRegion(rect, TiledPhoto.decodeOptions);
                        // The decoder returned a new bitmap instead of filling the tile. Its
                        // pixels are copied to the tile's top-left and the new bitmap is recycled.
                        if(region != TiledPhoto.decodeOptions.inBitmap) {
                            Canvas canvas = new Canvas(tile);
                            canvas.drawBitmap(region, 0.0f, 0.0f, null);
                            region.recycle();
                            return tile;
                        }
                    } else {
                        try {
                            // Interior tile: borrow a pooled bitmap as the decode target.
                            TiledPhoto.decodeOptions.inBitmap = TiledPhoto.tileCache.acquire(this.mipLevel, 1);
                            region = this.regionDecoder.decodeRegion(rect, TiledPhoto.decodeOptions);
                        } catch(Throwable error) {
                            // On any throw the borrowed slot is returned before rethrowing. An
                            // Error such as OutOfMemoryError then passes the catch below, which
                            // handles only Exception.
                            if(TiledPhoto.decodeOptions.inBitmap != null) {
                                TiledPhoto.tileCache.release(TiledPhoto.tileCache.lastIndex);
                                TiledPhoto.tileCache.lastIndex = -1;
                            }

                            throw error;
                        }

                        // The region was decoded into the pooled bitmap. It is returned with
                        // lastIndex still set, so the slot stays held until uploadTile.
                        if(region == TiledPhoto.decodeOptions.inBitmap) {
                            return region;
                        }

                        // The decoder made its own bitmap, so the borrowed slot is returned and
                        // lastIndex cleared.
                        TiledPhoto.tileCache.release(TiledPhoto.tileCache.lastIndex);
                        TiledPhoto.tileCache.lastIndex = -1;
                    }
                } else {
                    // Above sample size 1 no target bitmap is offered. An edge tile is still
                    // copied into its pooled bitmap.
                    TiledPhoto.decodeOptions.inBitmap = null;
                    region = this.regionDecoder.decodeRegion(rect, TiledPhoto.decodeOptions);
                    if(tile != null) {
                        Canvas canvas = new Canvas(tile);
                        canvas.drawBitmap(region, 0.0f, 0.0f, null);
                        region.recycle();
                        return tile;
                    }
                }
            } else {
                // Older API path: decode into a new bitmap and, for an edge tile, copy it into the
                // pooled tile.
                region = this.regionDecoder.decodeRegion(rect, TiledPhoto.decodeOptions);
                if(tile != null) {
                    Canvas canvas = new Canvas(tile);
                    canvas.drawBitmap(region, 0.0f, 0.0f, null);
                    region.recycle();
                    region = tile;
                }
            }

            return region;
        } catch(Exception e) {
            Log.e("ImPile", "Region decode error", e);
            this.failed = true;
            return null;
        }
    }

    /**
     * Prepares the shared decode options, the tile pool and the two blank frame textures. Pool
     * bitmaps and decoded regions share one pixel format, chosen by PileRenderer.useRgb888, so a
     * pooled bitmap can serve as inBitmap.
     */
    static void initialize() {
        // inScaled false keeps decoded pixels at their true size, whatever inDensity holds.
        decodeOptions.inScaled = false;
        decodeOptions.inDensity = ImPile.getAppResources().getDisplayMetrics().densityDpi;
        if(PileRenderer.useRgb888) {
            TiledPhoto.tileCache = new BitmapPool(512, 4, 8, Bitmap.Config.ARGB_8888);
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            TiledPhoto.tileCache = new BitmapPool(512, 4, 8, Bitmap.Config.RGB_565);
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        // Two 4 by 4 bitmaps, each filled with one colour, become entries 0 and 1 of
        // blankTextureIds.
        Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        white.eraseColor(-1);
        PileRenderer.loadBitmapTexture(TiledPhoto.blankTextureIds, 0, white);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(-65536);
        PileRenderer.loadBitmapTexture(TiledPhoto.blankTextureIds, 1, red);
    }

    /**
     * Recomputes, from a surface size in pixels, the clip-space bounds used by the visibility
     * tests and the half diagonal used for tile prefetch.
     */
    static void updateViewport(int viewWidth, int viewHeight) {
        float normScaleX = 2.0f / viewWidth;
        float normScaleY = -2.0f / viewHeight;
        // Converts the pixel flingOutPadding to clip space on each side. normScaleY is negative, so
        // bottom moves up and top moves down. With a 1080-pixel width and a 54-pixel margin,
        // clipLeft is -1 + 0.1 = -0.9. The wrap values always equal the clip values.
        TiledPhoto.clipLeft = TiledPhoto.wrapLeft = PileRenderer.flingOutPadding * normScaleX + -1.0f;
        TiledPhoto.clipBottom = TiledPhoto.wrapBottom = -1.0f - PileRenderer.flingOutPadding * normScaleY;
        TiledPhoto.clipRight = TiledPhoto.wrapRight = 1.0f - normScaleX * PileRenderer.flingOutPadding;
        TiledPhoto.clipTop = TiledPhoto.wrapTop = PileRenderer.flingOutPadding * normScaleY + 1.0f;
        // World size of the viewport. For example, pixelSize 0.001 with 1080 by 1920 pixels gives
        // 1.08 by 1.92 and a half diagonal of about 1.10.
        float worldWidth = PileRenderer.pixelSize * viewWidth;
        float worldHeight = PileRenderer.pixelSize * viewHeight;
        TiledPhoto.halfDiagonal = (float)Math.sqrt(worldWidth * worldWidth + worldHeight * worldHeight) * 0.5f;
    }

    /**
     * Starts the pan channel from the current position, with one interpolator for both axes.
     * callback runs when updateAnimations sees the pan finish, and a new call during a pan
     * restarts from wherever the photo is.
     */
    private void panTo(PointF destination, float duration, Interpolator interpolator, Runnable callback) {
        this.panFrom.x = this.position.x;
        this.panFrom.y = this.position.y;
        this.panTo.x = destination.x;
        this.panTo.y = destination.y;
        this.panStartTime = SystemClock.elapsedRealtime();
        this.panDuration = duration;
        this.panInterpolatorX = interpolator;
        this.panInterpolatorY = interpolator;
        this.panDone = callback;
        this.panning = true;
        PileRenderer.surfaceView.requestRender();
    }

    // Runs on the texture loader thread
    static void loadTiles(TiledPhoto photo) {
        // Cleanup is guarded by released because the photo can be in the queue twice: enqueue and
        // recycle both add it.
        if(photo.recycled) {
            if(!photo.released) {
                // Closing the decoder on this thread means no region decode can be running on it
                // at the same time.
                if(photo.regionDecoder != null && !photo.regionDecoder.isRecycled()) {
                    photo.regionDecoder.recycle();
                    photo.regionDecoder = null;
                }

                // The pending task goes to the renderer, and the file task to Desktop.cancelTask,
                // only after the decoder is closed.
                Runnable pendingTask = photo.pendingTask;
                if(pendingTask != null) {
                    PileRenderer.surfaceView.queueEvent(pendingTask);
                }

                FileTask loader = photo.loader;
                if(loader != null) {
                    Desktop.cancelTask(loader);
                }

                // recycle() deleted the tile textures; the memory they were charged is given back
                // at the sample size each one holds.
                for(int row = 0; row < photo.tilesY; ++row) {
                    for(int col = 0; col < photo.tilesX; ++col) {
                        int state = photo.tileStates[row][col] & 0x7f;
                        if(state != 0) {
                            usedMemory -= photo.tileBytes / (state * state);
                        }
                    }
                }

                photo.released = true;
            }
        } else if(!photo.loadPending && !photo.failed) {
            if(!photo.decoded) {
                // loadPending stays set until decodeThumbnail succeeds, so repeated passes post
                // the upload only once.
                photo.loadPending = true;
                PileRenderer.surfaceView.queueEvent(photo::decodeThumbnail);
            } else {
                int rowStart;
                int rowEnd;
                int colStart;
                int colEnd;
                int level;
                // The visible range is copied under the monitor draw writes it under, so rows,
                // columns and level all come from one frame.
                synchronized(photo) {
                    rowStart = photo.visRowStart;
                    rowEnd = photo.visRowEnd;
                    colStart = photo.visColStart;
                    colEnd = photo.visColEnd;
                    level = photo.visLevel;
                }

                // level is draw's sample size for the current zoom. At or above the preview's own
                // sample size, for example level 4 with previewSampleSize 4, the preview already
                // shows as much detail, so loaded tiles are dropped.
                if(level >= photo.previewSampleSize) {
                    // The preview is detailed enough, drop all loaded tiles
                    if(photo.needsRefresh) {
                        photo.needsRefresh = false;
                        for(int row = 0; row < photo.tilesY; ++row) {
                            for(int col = 0; col < photo.tilesX; ++col) {
                                int state = photo.tileStates[row][col];
                                // A tile still in flight cannot be dropped yet, so needsRefresh is
                                // set again and a later pass retries.
                                if((state & 0x80) != 0) {
                                    photo.needsRefresh = true;
                                } else if((state & 0x7f) != 0) {
                                    final int tileRow = row;
                                    final int tileCol = col;
                                    // Each release runs on the renderer, but its memory is
                                    // refunded here at once.
                                    PileRenderer.surfaceView.queueEvent(() -> photo.releaseTile(tileRow, tileCol));
                                    usedMemory -= photo.tileBytes / (state * state);
                                }
                            }
                        }
                    }
                } else {
                    // The region decoder is opened on the first pass that needs tiles. A failed
                    // open is reported through ImPile.showToastRes and switches the frame to the
                    // fallback texture. Each later pass tries again.
                    if(photo.regionDecoder == null) {
                        try {
                            photo.regionDecoder = BitmapRegionDecoder.newInstance(photo.filePath, true);
                        } catch(Exception e) {
                            ImPile.showToastRes(R.string.decoder_create_error_str, 4);
                        }

                        if(photo.regionDecoder == null) {
                            photo.fallbackTexture = true;
                            return;
                        }
                    }

                    // Tiles may exist from here on, so draw must start drawing the tile pass.
                    photo.needsRefresh = true;
                    // Under the 32768 KB budget only tiles in the visible range are touched. At or
                    // above it, tiles outside the range are also released. In both cases tiles
                    // with 0x80 set are skipped.
                    if(usedMemory < 32768) {
                        for(int row = rowStart; row < rowEnd; ++row) {
                            for(int col = colStart; col < colEnd; ++col) {
                                int state = photo.tileStates[row][col];
                                if((state & 0x80) == 0) {
                                    // Never loaded: decode it, mark it in flight with 0x80 and no
                                    // level, and post the upload. The pool slot index is captured
                                    // now because the next decode resets tileCache.lastIndex.
                                    if(state == 0) {
                                        photo.tileRect.top = photo.tileSize * row;
                                        photo.tileRect.left = photo.tileSize * col;
                                        photo.tileRect.right = (col + 1) * photo.tileSize;
                                        photo.tileRect.bottom = (row + 1) * photo.tileSize;
                                        Bitmap bitmap = photo.decodeRegion(photo.tileRect, level);
                                        photo.tileStates[row][col] = 128;
                                        final int tileRow = row;
                                        final int tileCol = col;
                                        final int poolIndex = tileCache.lastIndex;
                                        PileRenderer.surfaceView.queueEvent(() -> photo.uploadTile(tileRow, tileCol, bitmap, level, poolIndex));
                                        // The charge is made at the requested level, e.g. 512 / (2
                                        // * 2) = 128 KB for a 512-pixel tile at sample 2 with
                                        // two-byte pixels.
                                        usedMemory += photo.tileBytes / (level * level);
                                    } else if((state & 0x7f) != level) {
                                        photo.tileRect.top = photo.tileSize * row;
                                        photo.tileRect.left = photo.tileSize * col;
                                        photo.tileRect.right = (col + 1) * photo.tileSize;
                                        photo.tileRect.bottom = (row + 1) * photo.tileSize;
                                        Bitmap bitmap = photo.decodeRegion(photo.tileRect, level);
                                        photo.tileStates[row][col] = state | 0x80;
                                        final int tileRow = row;
                                        final int tileCol = col;
                                        final int poolIndex = tileCache.lastIndex;
                                        // Release and upload run in one renderer event, so no
                                        // frame is drawn between them with the tile missing.
                                        PileRenderer.surfaceView.queueEvent(() -> {
                                            photo.releaseTile(tileRow, tileCol);
                                            photo.uploadTile(tileRow, tileCol, bitmap, level, poolIndex);
                                        });
                                        // The charge moves from the old level to the new one, e.g.
                                        // from 128 KB at sample 2 to 512 KB at sample 1.
                                        usedMemory = usedMemory - photo.tileBytes / (state * state) + photo.tileBytes / (level * level);
                                    }
                                }
                            }
                        }
                    } else {
                        // Memory budget exceeded: also release tiles outside the visible range
                        for(int row = 0; row < photo.tilesY; ++row) {
                            for(int col = 0; col < photo.tilesX; ++col) {
                                int state = photo.tileStates[row][col];
                                if((state & 0x80) == 0) {
                                    // Inside the range the same load and reload steps run as
                                    // above. Outside it, every loaded tile is released and
                                    // refunded.
                                    if(row >= rowStart && row < rowEnd && col >= colStart && col < colEnd) {
                                        if(state == 0) {
                                            photo.tileRect.top = photo.tileSize * row;
                                            photo.tileRect.left = photo.tileSize * col;
                                            photo.tileRect.right = (col + 1) * photo.tileSize;
                                            photo.tileRect.bottom = (row + 1) * photo.tileSize;
                                            Bitmap bitmap = photo.decodeRegion(photo.tileRect, level);
                                            photo.tileStates[row][col] = 128;
                                            final int tileRow = row;
                                            final int tileCol = col;
                                            final int poolIndex = tileCache.lastIndex;
                                            PileRenderer.surfaceView.queueEvent(() -> photo.uploadTile(tileRow, tileCol, bitmap, level, poolIndex));
                                            usedMemory += photo.tileBytes / (level * level);
                                        } else if((state & 0x7f) != level) {
                                            photo.tileRect.top = photo.tileSize * row;
                                            photo.tileRect.left = photo.tileSize * col;
                                            photo.tileRect.right = (col + 1) * photo.tileSize;
                                            photo.tileRect.bottom = (row + 1) * photo.tileSize;
                                            Bitmap bitmap = photo.decodeRegion(photo.tileRect, level);
                                            photo.tileStates[row][col] = state | 0x80;
                                            final int tileRow = row;
                                            final int tileCol = col;
                                            final int poolIndex = tileCache.lastIndex;
                                            PileRenderer.surfaceView.queueEvent(() -> {
                                                photo.releaseTile(tileRow, tileCol);
                                                photo.uploadTile(tileRow, tileCol, bitmap, level, poolIndex);
                                            });
                                            usedMemory = usedMemory - photo.tileBytes / (state * state) + photo.tileBytes / (level * level);
                                        }
                                    } else if(state != 0) {
                                        final int tileRow = row;
                                        final int tileCol = col;
                                        PileRenderer.surfaceView.queueEvent(() -> photo.releaseTile(tileRow, tileCol));
                                        usedMemory -= photo.tileBytes / (state * state);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Tests whether the photo's transformed rectangle overlaps the viewport: first by its corners,
    // then by intersecting its edges with the viewport edges (ratioA along the photo edge, ratioB along the viewport edge)
    private boolean intersectsViewport(float[] viewProj) {
        // Corners in model order are (-w,-h), (-w,+h), (+w,-h) and (+w,+h). The four photo edges
        // tested below are corner to corner2, corner3 to corner4, corner2 to corner4, and corner
        // to corner3.
        float cornerX = viewProj[0] * -this.halfWidth + viewProj[4] * -this.halfHeight + viewProj[12];
        float cornerY = viewProj[1] * -this.halfWidth + viewProj[5] * -this.halfHeight + viewProj[13];
        float corner2X = viewProj[0] * -this.halfWidth + viewProj[4] * this.halfHeight + viewProj[12];
        float corner2Y = viewProj[1] * -this.halfWidth + viewProj[5] * this.halfHeight + viewProj[13];
        float corner3X = viewProj[0] * this.halfWidth + viewProj[4] * -this.halfHeight + viewProj[12];
        float corner3Y = viewProj[1] * this.halfWidth + viewProj[5] * -this.halfHeight + viewProj[13];
        float corner4X = viewProj[0] * this.halfWidth + viewProj[4] * this.halfHeight + viewProj[12];
        float corner4Y = viewProj[1] * this.halfWidth + viewProj[5] * this.halfHeight + viewProj[13];
        // Any corner strictly inside the padded bounds makes the photo visible.
        boolean insideViewport = cornerX > TiledPhoto.clipLeft && cornerX < TiledPhoto.clipRight && cornerY < TiledPhoto.clipTop && cornerY > TiledPhoto.clipBottom || corner2X > TiledPhoto.clipLeft && corner2X < TiledPhoto.clipRight && corner2Y < TiledPhoto.clipTop && corner2Y > TiledPhoto.clipBottom || corner3X > TiledPhoto.clipLeft && corner3X < TiledPhoto.clipRight && corner3Y < TiledPhoto.clipTop && corner3Y > TiledPhoto.clipBottom || corner4X > TiledPhoto.clipLeft && corner4X < TiledPhoto.clipRight && corner4Y < TiledPhoto.clipTop && corner4Y > TiledPhoto.clipBottom;
        // Edge tests run only when no corner is inside and the corners do not change sign against
        // the first corner on both axes. When x and y both change sign, the photo is taken as
        // visible without further tests.
        if(!insideViewport && (!(cornerX * corner2X < 0.0f) && !(cornerX * corner3X < 0.0f) && !(cornerX * corner4X < 0.0f) || !(cornerY * corner2Y < 0.0f) && !(cornerY * corner3Y < 0.0f) && !(cornerY * corner4Y < 0.0f))) {
            // Photo edge P to Q against the top bound y = clipTop, from clipLeft to clipRight.
            // Solving P + t(Q - P) = L + s(R - L) gives t = ratioA = -deltaY / dy and s = ratioB =
            // (deltaX * dy - deltaY * ex) / (dx * dy), with ex = Q.x - P.x. For example, P (0,
            // 0.5), Q (0, 1.5), clipTop 1, clipLeft -0.9: t = 0.5 and s = 0.9 / 1.8 = 0.5, so they
            // cross.
            float deltaX = cornerX - TiledPhoto.clipLeft;
            float deltaY = cornerY - TiledPhoto.clipTop;
            float dx = TiledPhoto.clipRight - TiledPhoto.clipLeft;
            float dy = corner2Y - cornerY;
            float numA = -(deltaY * dx);
            float numB = deltaX * dy - deltaY * (corner2X - cornerX);
            float denom = dx * dy;
            // A zero denominator means the lines are parallel, and numA zero means P lies on the
            // bound. Both skip this pair.
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            // Edge corner3 to corner4 (model +x side) against the top bound.
            deltaX = corner3X - TiledPhoto.clipLeft;
            deltaY = corner3Y - TiledPhoto.clipTop;
            dx = TiledPhoto.clipRight - TiledPhoto.clipLeft;
            dy = corner4Y - corner3Y;
            numA = -(deltaY * dx);
            numB = deltaX * dy - deltaY * (corner4X - corner3X);
            denom = dx * dy;
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            // Edge corner2 to corner4 (model +y side) against the top bound.
            deltaX = corner2X - TiledPhoto.clipLeft;
            deltaY = corner2Y - TiledPhoto.clipTop;
            dx = TiledPhoto.clipRight - TiledPhoto.clipLeft;
            dy = corner4Y - corner2Y;
            numA = -(deltaY * dx);
            numB = deltaX * dy - deltaY * (corner4X - corner2X);
            denom = dx * dy;
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            // Edge corner to corner3 (model -y side) against the top bound.
            deltaX = cornerX - TiledPhoto.clipLeft;
            deltaY = cornerY - TiledPhoto.clipTop;
            dx = TiledPhoto.clipRight - TiledPhoto.clipLeft;
            dy = corner3Y - cornerY;
            numA = -(deltaY * dx);
            numB = deltaX * dy - deltaY * (corner3X - cornerX);
            denom = dx * dy;
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            // The same four edges against the bottom bound y = clipBottom.
            deltaX = cornerX - TiledPhoto.wrapLeft;
            deltaY = cornerY - TiledPhoto.clipBottom;
            dx = TiledPhoto.wrapRight - TiledPhoto.wrapLeft;
            dy = corner2Y - cornerY;
            numA = -(deltaY * dx);
            numB = deltaX * dy - deltaY * (corner2X - cornerX);
            denom = dx * dy;
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = corner3X - TiledPhoto.wrapLeft;
            deltaY = corner3Y - TiledPhoto.clipBottom;
            dx = TiledPhoto.wrapRight - TiledPhoto.wrapLeft;
            dy = corner4Y - corner3Y;
            numA = -(deltaY * dx);
            numB = deltaX * dy - deltaY * (corner4X - corner3X);
            denom = dx * dy;
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = corner2X - TiledPhoto.wrapLeft;
            deltaY = corner2Y - TiledPhoto.clipBottom;
            dx = TiledPhoto.wrapRight - TiledPhoto.wrapLeft;
            dy = corner4Y - corner2Y;
            numA = -(deltaY * dx);
            numB = deltaX * dy - deltaY * (corner4X - corner2X);
            denom = dx * dy;
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = cornerX - TiledPhoto.wrapLeft;
            deltaY = cornerY - TiledPhoto.clipBottom;
            dx = TiledPhoto.wrapRight - TiledPhoto.wrapLeft;
            dy = corner3Y - cornerY;
            numA = -(deltaY * dx);
            numB = deltaX * dy - deltaY * (corner3X - cornerX);
            denom = dx * dy;
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            // Vertical bounds. For x = wrapLeft from clipBottom to clipTop, ratioA = -deltaX / dx
            // is the position along the photo edge and ratioB the position up the bound.
            deltaX = cornerX - TiledPhoto.wrapLeft;
            deltaY = cornerY - TiledPhoto.clipBottom;
            dy = TiledPhoto.clipTop - TiledPhoto.clipBottom;
            dx = corner2X - cornerX;
            numA = deltaX * dy;
            numB = deltaX * (corner2Y - cornerY) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = corner3X - TiledPhoto.wrapLeft;
            deltaY = corner3Y - TiledPhoto.clipBottom;
            dy = TiledPhoto.clipTop - TiledPhoto.clipBottom;
            dx = corner4X - corner3X;
            numA = deltaX * dy;
            numB = deltaX * (corner4Y - corner3Y) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = corner2X - TiledPhoto.wrapLeft;
            deltaY = corner2Y - TiledPhoto.clipBottom;
            dy = TiledPhoto.clipTop - TiledPhoto.clipBottom;
            dx = corner4X - corner2X;
            numA = deltaX * dy;
            numB = deltaX * (corner4Y - corner2Y) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = cornerX - TiledPhoto.wrapLeft;
            deltaY = cornerY - TiledPhoto.clipBottom;
            dy = TiledPhoto.clipTop - TiledPhoto.clipBottom;
            dx = corner3X - cornerX;
            numA = deltaX * dy;
            numB = deltaX * (corner3Y - cornerY) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            // The same four edges against the right bound x = wrapRight.
            deltaX = cornerX - TiledPhoto.wrapRight;
            deltaY = cornerY - TiledPhoto.wrapBottom;
            dy = TiledPhoto.wrapTop - TiledPhoto.wrapBottom;
            dx = corner2X - cornerX;
            numA = deltaX * dy;
            numB = deltaX * (corner2Y - cornerY) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = corner3X - TiledPhoto.wrapRight;
            deltaY = corner3Y - TiledPhoto.wrapBottom;
            dy = TiledPhoto.wrapTop - TiledPhoto.wrapBottom;
            dx = corner4X - corner3X;
            numA = deltaX * dy;
            numB = deltaX * (corner4Y - corner3Y) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = corner2X - TiledPhoto.wrapRight;
            deltaY = corner2Y - TiledPhoto.wrapBottom;
            dy = TiledPhoto.wrapTop - TiledPhoto.wrapBottom;
            dx = corner4X - corner2X;
            numA = deltaX * dy;
            numB = deltaX * (corner4Y - corner2Y) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            deltaX = cornerX - TiledPhoto.wrapRight;
            deltaY = cornerY - TiledPhoto.wrapBottom;
            dy = TiledPhoto.wrapTop - TiledPhoto.wrapBottom;
            dx = corner3X - cornerX;
            numA = deltaX * dy;
            numB = deltaX * (corner3Y - cornerY) - deltaY * dx;
            denom = -(dy * dx);
            if(denom != 0.0f && numA != 0.0f) {
                float invDenom = 1.0f / denom;
                float ratioB = numB * invDenom;
                float ratioA = invDenom * numA;
                if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                    return true;
                }
            }

            // No corner inside and no edge crossing any bound.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Empties the queue and wakes any thread waiting on its monitor.
     */
    static void clearQueue() {
        synchronized(pendingQueue) {
            TiledPhoto.pendingQueue.clear();
            TiledPhoto.pendingQueue.notifyAll();
        }
    }

    /**
     * Wakes waiters on the queue without changing its contents.
     */
    static void notifyQueue() {
        synchronized(pendingQueue) {
            TiledPhoto.pendingQueue.notifyAll();
        }
    }

    /**
     * Starts the rotation channel from the current angle; duration is in seconds.
     */
    private void rotateTo(float targetRotation, float duration, Interpolator interpolator, Runnable callback) {
        this.rotateFrom = this.rotation;
        this.rotateTo = targetRotation;
        this.rotateStartTime = SystemClock.elapsedRealtime();
        this.rotateDuration = duration;
        this.rotateInterpolator = interpolator;
        this.rotateDone = null;
        this.rotating = true;
        PileRenderer.surfaceView.requestRender();
    }

    /**
     * Animates the photo over 0.4 s to the desk centre, upright, at a zoom chosen by the autozoom
     * mode. Mode 0 leaves it alone, mode 2 fills the viewport, mode 3 fits it whole with room for
     * the frame, and any other value uses zoom 1. toggleFit passes true, which resets zoomSteps
     * and runs fitCallback at the end. layoutTiles passes false to refit after a relayout.
     */
    private void fitToScreen(boolean restoreState) {
        Runnable callback = null;
        switch(ImPile.getAutozoomMode()) {
            case 0:
                return;
            case 2:
                // Takes the larger of the two fit ratios, so the photo covers the viewport and
                // overflows one axis, capped at 1. For example, a view of 1.08 by 1.92 and a photo
                // of 2 by 1.5 give max(0.54, 1.28), capped to 1.
                this.fitScale = Math.min(Math.max(PileRenderer.surfaceWidth * PileRenderer.pixelSize / (this.halfWidth * 2.0f), PileRenderer.surfaceHeight * PileRenderer.pixelSize / (this.halfHeight * 2.0f)), 1.0f);
                break;
            case 3: {
                float worldWidth = PileRenderer.surfaceWidth * PileRenderer.pixelSize;
                float worldHeight = PileRenderer.surfaceHeight * PileRenderer.pixelSize;
                // The frame width is first converted to model units at the plain fit scale, then
                // the fit is redone with that border on each side. For example, view 1 by 2, photo
                // 2 by 2, frameWidth 0.05: minScale 0.5, border 0.1, fitScale min(1 / 2.2, 2 /
                // 2.2, 1) ≈ 0.455.
                float minScale = Math.min(worldWidth / (this.halfWidth * 2.0f), worldHeight / (this.halfHeight * 2.0f));
                float border = PileRenderer.frameWidth / minScale;
                this.fitScale = Math.min(Math.min(worldWidth / ((this.halfWidth + border) * 2.0f), worldHeight / ((border + this.halfHeight) * 2.0f)), 1.0f);
                break;
            }
            default:
                this.fitScale = 1.0f;
                break;
        }

        // With fitted set, settle stops saving placement, so the descriptor keeps the pre-fit spot
        // that restoreDescriptor returns to.
        this.fitted = true;
        if(restoreState) {
            this.zoomSteps = 0;
        }

        this.panTo(new PointF(0.0f, 0.0f), 0.4f, null, null);
        this.rotateTo(0.0f, 0.4f, PileRenderer.decelerateInterpolator, null);
        this.zoomTo(this.fitScale, 0.4f, PileRenderer.decelerateInterpolator, restoreState ? this.fitCallback : callback);
    }

    final String getTitle() {
        return this.title;
    }

    final Uri getUri() {
        return this.uri;
    }

    /**
     * Runs on the renderer from an event posted by loadTiles. It uploads the thumbnail as the
     * preview texture, marks the photo decoded and starts its entry animation. A failed upload
     * marks it failed instead, and a photo already recycled or failed is skipped.
     */
    final void decodeThumbnail() {
        if(!this.recycled && !this.failed) {
            if(PileRenderer.loadBitmapTexture(this.previewTexture, 0, this.thumbnail)) {
                this.decoded = true;
                this.loadPending = false;
                this.runAction();
            } else {
                this.failed = true;
            }
        }
    }

    /**
     * While fitted, the saved pre-fit placement is returned, so a fitted photo is stored where it
     * was before the fit. Otherwise the live placement is captured. Either way appearMode is set
     * on a new object.
     */
    final PhotoDescriptor buildDescriptor(int appearMode) {
        PhotoDescriptor descriptor;
        if(!this.fitted) {
            descriptor = new PhotoDescriptor(this.filePath);
            descriptor.setPosition(this.position, this.zoom, this.rotation, PileRenderer.isPortrait());
            descriptor.setAppearMode(appearMode);
        } else {
            descriptor = this.descriptor.copy();
            descriptor.setAppearMode(appearMode);
        }

        return descriptor;
    }

    /**
     * Sets the overlay colour and resets the overlay opacity to 0, from which fadeTo then raises
     * it.
     */
    final void setOverlay(float r, float g, float b, float alpha) {
        this.overlayColor[0] = r;
        this.overlayColor[1] = g;
        this.overlayColor[2] = b;
        this.overlayAlpha = 0.0f;
    }

    /**
     * Starts the zoom channel from the current zoom. callback runs once the zoom reaches
     * targetZoom.
     */
    final void zoomTo(float targetZoom, float duration, Interpolator interpolator, Runnable callback) {
        this.zoomFrom = this.zoom;
        this.zoomTo = targetZoom;
        this.zoomStartTime = SystemClock.elapsedRealtime();
        this.zoomDuration = duration;
        this.zoomInterpolator = interpolator;
        this.zoomDone = callback;
        this.zooming = true;
        PileRenderer.surfaceView.requestRender();
    }

    /**
     * Runs on the renderer and turns a decoded tile into a texture. tileStates then holds the
     * sample size, which also clears the in-flight bit. For a recycled photo, a missing surface or
     * a null bitmap, the state is reset to 0 instead, so a later loadTiles pass loads the tile
     * again. The pool slot is given back at the end in every case, after texImage2D has handed the
     * pixels to GL.
     */
    final void uploadTile(int row, int col, Bitmap bitmap, int level, int poolIndex) {
        if(!this.recycled && PileRenderer.surfaceView.hasSurfaceReady() && bitmap != null) {
            GLES20.glGenTextures(1, this.textureIds[row], col);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[row][col]);
            // Linear min and mag filtering and clamp-to-edge wrapping. No mipmaps are built, so the
            // min filter must stay a non-mipmap mode.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // A name that did not become a texture leaves the tile empty rather than keeping an
            // invalid name.
            if(GLES20.glIsTexture(this.textureIds[row][col])) {
                this.tileStates[row][col] = level;
                PileRenderer.surfaceView.requestRender();
            } else {
                this.textureIds[row][col] = 0;
                this.tileStates[row][col] = 0;
            }
        } else {
            this.tileStates[row][col] = 0;
        }

        if(poolIndex != -1) {
            TiledPhoto.tileCache.release(poolIndex);
        }
    }

    /**
     * Starts a fling from the release velocity and predicts where it will stop by replaying draw's
     * friction in fixed 30 ms steps. The prediction sets offscreen. A type 4 gesture whose end
     * point is off screen also switches to fling mode and fades in a red overlay.
     */
    final void onGesture(int gestureType, PointF displacement) {
        this.gestureType = gestureType;
        this.lastFrameTime = SystemClock.elapsedRealtime();
        this.velocity.x = displacement.x;
        this.velocity.y = displacement.y;
        float simX = this.position.x;
        float simY = this.position.y;
        float simVx = this.velocity.x;
        float simVy = this.velocity.y;
        float totalTime = 0.0f;

        // Simulate the fling to find where the photo comes to rest
        float speed;
        // Each 0.03 s step keeps 86.5% of the velocity, the same 4.5 per second decay draw
        // applies. The loop stops once squared speed is at or below 0.0025, draw's own cut-off.
        // Speed is measured before each step, so one extra step is taken: from speed 1 the loop
        // runs 22 steps, 0.66 s.
        do {
            speed = simVy * simVy + simVx * simVx;
            simX += simVx * 0.03f;
            simY += simVy * 0.03f;
            simVx -= simVx * 0.13499999f;
            simVy -= simVy * 0.13499999f;
            totalTime += 0.03f;
        } while(speed > 0.0025f);

        this.flingTarget.x = simX;
        this.flingTarget.y = simY;
        // The page matrix is placed at the predicted stop with the current rotation and zoom, so
        // that spot can be tested against the padded viewport.
        GlUtils.setTranslationXY(PileRenderer.pageMatrix, this.flingTarget.x, this.flingTarget.y);
        GlUtils.rotateZ(PileRenderer.pageMatrix, this.rotation);
        GlUtils.uniformScale(PileRenderer.pageMatrix, this.zoom);
        Matrix.multiplyMM(PileRenderer.frameMatrix, 0, PileRenderer.viewProjMatrix, 0, PileRenderer.pageMatrix, 0);
        this.offscreen = !this.intersectsViewport(PileRenderer.frameMatrix);
        // The fade lasts half the predicted travel time, e.g. 0.33 s for the 0.66 s above.
        if(gestureType == 4 && this.offscreen) {
            this.flinging = true;
            this.setOverlay(1.0f, 0.0f, 0.0f, 0.0f);
            this.fadeTo(0.7f, 0.5f * totalTime, PileRenderer.decelerateInterpolator, null);
        }

        PileRenderer.surfaceView.requestRender();
    }

    /**
     * Applies a descriptor. A placed one restores zoom, angle and position, swapping x and y when
     * it was saved in the other orientation; an unplaced one gets a random spot, angle and zoom.
     * The result is saved as the descriptor. The flags of an earlier off-screen fling are cleared
     * so a rebound photo draws again.
     */
    final void bind(PhotoDescriptor descriptor) {
        this.edgeBounce = false;
        this.interrupted = false;
        this.offscreen = false;
        this.basePosition.x = descriptor.getOffsetX();
        this.basePosition.y = descriptor.getOffsetY();
        this.appearMode = descriptor.getAppearMode();
        if(descriptor.isPlaced()) {
            this.zoom = descriptor.getScale();
            this.rotation = descriptor.getAngle();
            if(PileRenderer.isPortrait() == descriptor.isPortrait()) {
                this.position.x = descriptor.getPointX();
                this.position.y = descriptor.getPointY();
            } else {
                this.position.x = descriptor.getPointY();
                this.position.y = descriptor.getPointX();
            }
        } else {
            // Starts with the longer side 0.8 world units and shrinks by 10% until draw's sample
            // size for that zoom, nextPowerOfTwo(ceil(1 / scale)) >> 1, reaches previewSampleSize.
            // The new photo therefore first shows with the preview alone.
            float scaleFactor;
            for(scaleFactor = 0.8f / Math.max(this.halfWidth * 2.0f, this.halfHeight * 2.0f); GlUtils.nextPowerOfTwo((int)Math.ceil(1.0f / scaleFactor)) >> 1 < this.previewSampleSize; scaleFactor *= 0.9f) {
            }

            // The centre is random within the middle 70% of the desk and the angle random in [-15,
            // 15). The matrix is built and then decomposed into zoom, rotation and position.
            float rangeX = Desktop.deskWidth * 0.7f * 0.5f;
            float rangeY = Desktop.deskHeight * 0.7f * 0.5f;
            float randAngle = -15.0f + 30.0f * TiledPhoto.random.nextFloat();
            Matrix.setIdentityM(PileRenderer.frameMatrix, 0);
            GlUtils.translate(PileRenderer.frameMatrix, new PointF(rangeX * 2.0f * TiledPhoto.random.nextFloat() + -rangeX, rangeY * 2.0f * TiledPhoto.random.nextFloat() + -rangeY));
            GlUtils.uniformScale(PileRenderer.frameMatrix, scaleFactor);
            GlUtils.rotateZ(PileRenderer.frameMatrix, randAngle);
            GlUtils.decomposeMatrix(PileRenderer.frameMatrix, this.stateBuffer);
            this.zoom = this.stateBuffer[0];
            this.rotation = this.stateBuffer[1];
            this.position.x = this.stateBuffer[2];
            this.position.y = this.stateBuffer[3];
        }

        this.saveDescriptor();
    }

    final void setLoader(FileTask task) {
        this.loader = task;
    }

    /**
     * Builds the tile grid and one static vertex buffer, with a four-vertex triangle strip for
     * each tile and one for the preview, then re-applies a fit if one is active. swapAxes swaps
     * position x and y afterwards.
     */
    final void layoutTiles(boolean swapAxes) {
        // Nothing is laid out until the renderer has set pixelSize. This method creates and deletes
        // GL buffers, so it must run with the GL context current.
        if(PileRenderer.pixelSize != 0.0f) {
            if(this.buffersReady) {
                GLES20.glDeleteBuffers(1, this.vertexBufferIds, 0);
            }

            float lastColWidth = 0.0f;
            float lastRowHeight = 0.0f;
            // Tile size is the larger dimension rounded by GlUtils.nextPowerOfTwo and capped at
            // 512, so a 4000 by 3000 photo gets 512.
            int maxDimension = GlUtils.nextPowerOfTwo(this.width);
            int secondMaxDimension = GlUtils.nextPowerOfTwo(this.height);
            if(maxDimension <= secondMaxDimension) {
                maxDimension = secondMaxDimension;
            }

            if(maxDimension > 512) {
                this.tileSize = 512;
            } else {
                this.tileSize = maxDimension;
            }

            // mipLevel counts halvings from 512: 0 for 512, 2 for 128.
            this.mipLevel = GlUtils.floorLog2(512 / this.tileSize);
            this.tileBytes = this.tileSize * this.tileSize * PileRenderer.bytesPerPixel / 1024;
            float fltCols = (float)this.width / this.tileSize;
            float fltRows = (float)this.height / this.tileSize;
            // A photo whose preview sample size is 1 gets no grid. tilesX, tilesY and tileCount
            // stay 0, and the buffer holds only the preview quad.
            if(this.previewSampleSize > 1) {
                this.tilesX = (int)Math.ceil(fltCols);
                this.tilesY = (int)Math.ceil(fltRows);
                this.tileCount = this.tilesX * this.tilesY;
                // Reduces to tileSize * pixelSize, the world size of one full tile.
                this.tileWorldSize = this.tileSize * this.tilesX * PileRenderer.pixelSize / this.tilesX;
                // For example, width 1300 with 512-pixel tiles gives 3 columns and edgeScaleX = 1
                // - (1536 - 1300) / 512 ≈ 0.539. The last column is then 0.539 tiles wide in world
                // units and in texture coordinates.
                this.edgeScaleX = 1.0f - ((float)this.tilesX * this.tileSize - this.width) / this.tileSize;
                this.edgeScaleY = 1.0f - ((float)this.tilesY * this.tileSize - this.height) / this.tileSize;
                lastColWidth = this.edgeScaleX * this.tileWorldSize;
                lastRowHeight = this.tileWorldSize * this.edgeScaleY;
                // The arrays are made once and kept on later layouts. The grid depends only on the
                // photo's pixel size, so a relayout yields the same counts.
                if(this.textureIds == null) {
                    this.textureIds = new int[this.tilesY][];
                    this.tileStates = new int[this.tilesY][];

                    for(int i = 0; i < this.tilesY; ++i) {
                        this.textureIds[i] = new int[this.tilesX];
                        this.tileStates[i] = new int[this.tilesX];
                    }
                }
            }

            // One strip of four vertices (x, y, z, u, v) per tile plus one for the preview
            float[] verts = new float[(this.tileCount + 1) * 20];
            int lastTileRow = this.tilesY - 1;
            int lastTileCol = this.tilesX - 1;
            this.halfWidth = this.width * PileRenderer.pixelSize * 0.5f;
            this.halfHeight = this.height * PileRenderer.pixelSize * 0.5f;

            // Row 0 is the top of the photo: y falls from halfHeight by tileWorldSize per row
            // while x rises from -halfWidth. Within a strip the vertices are bottom-left,
            // top-left, bottom-right, top-right, with v = 0 at the top to match bitmap row 0.
            for(int row = 0; row < this.tilesY; ++row) {
                for(int col = 0; col < this.tilesX; ++col) {
                    // Offset of the tile's 20 floats. For example, row 1, column 2 of a 3-column
                    // grid starts at float 100, which is vertex 20.
                    int idx = row * 20 * this.tilesX + col * 20;
                    float rowOffset = row * this.tileWorldSize;
                    float colOffset = col * this.tileWorldSize;
                    // The last row is only edgeScaleY tall and its v runs to edgeScaleY, so only
                    // the decoded part of the full-size edge bitmap is sampled. Columns work the
                    // same way below.
                    if(row == lastTileRow) {
                        float rowBottom = -lastRowHeight - rowOffset + this.halfHeight;
                        verts[idx + 11] = rowBottom;
                        verts[idx + 1] = rowBottom;
                        verts[idx + 4] = this.edgeScaleY;
                        verts[idx + 14] = this.edgeScaleY;
                    } else {
                        float rowBottom = -this.tileWorldSize - rowOffset + this.halfHeight;
                        verts[idx + 11] = rowBottom;
                        verts[idx + 1] = rowBottom;
                        verts[idx + 4] = 1.0f;
                        verts[idx + 14] = 1.0f;
                    }

                    if(col == lastTileCol) {
                        float vertexRight = lastColWidth + colOffset - this.halfWidth;
                        verts[idx + 15] = vertexRight;
                        verts[idx + 10] = vertexRight;
                        verts[idx + 13] = this.edgeScaleX;
                        verts[idx + 18] = this.edgeScaleX;
                    } else {
                        float vertexRight = this.tileWorldSize + colOffset - this.halfWidth;
                        verts[idx + 15] = vertexRight;
                        verts[idx + 10] = vertexRight;
                        verts[idx + 13] = 1.0f;
                        verts[idx + 18] = 1.0f;
                    }

                    verts[idx] = verts[idx + 5] = colOffset - this.halfWidth;
                    float rowTop = -rowOffset + this.halfHeight;
                    verts[idx + 16] = rowTop;
                    verts[idx + 6] = rowTop;
                    // Tile vertices lie at z 0, while the preview quad below lies at -0.001.
                    verts[idx + 3] = 0.0f;
                    verts[idx + 8] = 0.0f;
                    verts[idx + 9] = 0.0f;
                    verts[idx + 19] = 0.0f;
                    verts[idx + 2] = 0.0f;
                    verts[idx + 7] = 0.0f;
                    verts[idx + 12] = 0.0f;
                    verts[idx + 17] = 0.0f;
                }
            }

            // The preview quad covers the whole photo with texture coordinates 0..1, in the same
            // vertex order as the tiles, and is drawn from vertex tileCount * 4.
            int previewBase = this.tileCount * 20;
            verts[previewBase] = -this.halfWidth;
            verts[++previewBase] = -this.halfHeight;
            verts[++previewBase] = -0.001f;
            verts[++previewBase] = 0.0f;
            verts[++previewBase] = 1.0f;
            verts[++previewBase] = -this.halfWidth;
            verts[++previewBase] = this.halfHeight;
            verts[++previewBase] = -0.001f;
            verts[++previewBase] = 0.0f;
            verts[++previewBase] = 0.0f;
            verts[++previewBase] = this.halfWidth;
            verts[++previewBase] = -this.halfHeight;
            verts[++previewBase] = -0.001f;
            verts[++previewBase] = 1.0f;
            verts[++previewBase] = 1.0f;
            verts[++previewBase] = this.halfWidth;
            verts[++previewBase] = this.halfHeight;
            verts[++previewBase] = -0.001f;
            verts[++previewBase] = 1.0f;
            verts[++previewBase] = 0.0f;
            this.vertexBufferIds = new int[1];
            // Four bytes per float, in native byte order, in a direct buffer as GL needs.
            FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(verts.length << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) vertexBuffer.put(verts)).position(0);
            GLES20.glGenBuffers(1, this.vertexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferIds[0]);
            // The buffer is written once per layout, after the old one is deleted above.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() << 2, vertexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            this.buffersReady = true;
            // When asked, x and y swap, matching how bind swaps a descriptor saved in the other
            // orientation.
            if(swapAxes) {
                this.position.set(this.position.y, this.position.x);
            }

            // Refits with the new sizes. restoreState false keeps zoomSteps and posts no callback.
            if(this.fitted) {
                this.fitToScreen(false);
            }
        }
    }

    /**
     * Draws the photo for one frame, with layerDepth setting its z, and returns true while it is
     * still moving or animating. The steps run in this order: fling physics, animations, model
     * matrix, tile range and tiles, preview, optional frame, off-screen checks that may hand the
     * photo to the desk, and a tile request if the range changed. A selected photo builds its
     * matrix in pageMatrix and gets gestureMatrix applied.
     */
    final boolean draw(boolean selected, int layerDepth) {
        // Nothing is drawn before the preview is uploaded, after failure or recycle, or once the
        // photo has left the screen.
        if(this.decoded && this.buffersReady && !this.failed && !this.recycled && !this.edgeBounce) {
            float currentVelX = this.velocity.x;
            float currentVelY = this.velocity.y;
            float currentSpeedSq = currentVelY * currentVelY + currentVelX * currentVelX;
            boolean moving;
            // Fling step: position moves by velocity * dt, with dt capped at 0.1 s so a stalled
            // frame cannot jump far.
            if(currentSpeedSq > 0.0f) {
                float dt = (float)((PileRenderer.frameTime - this.lastFrameTime) * 0.001);
                this.lastFrameTime = PileRenderer.frameTime;
                if(dt > 0.1f) {
                    dt = 0.1f;
                }

                this.position.x += currentVelX * dt;
                this.position.y += currentVelY * dt;
                // decay = 4.5 * dt is the fraction of velocity removed this frame; dt 0.016 gives
                // 0.072. Three cases follow.
                float decay = dt * 4.5f;
                if(decay > 1.0f) {
                    decay = 1.0f;
                }

                // Past the padded edge, the velocity grows by that fraction each frame, pushing
                // the photo off screen quickly.
                if(this.interrupted) {
                    this.velocity.x += currentVelX * decay;
                    this.velocity.y += decay * currentVelY;
                } else if(this.flinging) {
                    if(currentSpeedSq > 0.2f) {
                        this.velocity.x -= currentVelX * decay * 3.0f;
                        this.velocity.y -= decay * currentVelY * 3.0f;
                    }
                } else if(currentSpeedSq > 0.0025f) {
                    this.velocity.x -= currentVelX * decay;
                    this.velocity.y -= decay * currentVelY;
                } else {
                    this.velocity.x = 0.0f;
                    this.velocity.y = 0.0f;
                }

                moving = true;
            } else {
                moving = false;
            }

            // Animations run after physics, so a running pan overrides the fling position this
            // frame.
            boolean animating = this.updateAnimations();
            // A visible overlay needs the blend shader and its colour uniform. The content shader
            // is made current again after drawing.
            if(this.overlayAlpha != 0.0f) {
                PileRenderer.blendColorShader.makeCurrent();
                GLES20.glUniform4f(PileRenderer.vec4Uniform, this.overlayColor[0], this.overlayColor[1], this.overlayColor[2], this.overlayAlpha);
            }

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferIds[0]);
            PileRenderer.enableVertexAttribs();
            if(selected) {
                // layerDepth * -2 places each layer 2 units further along -z.
                GlUtils.setTranslation3d(PileRenderer.pageMatrix, this.position.x, this.position.y, layerDepth * -2.0f);
                GlUtils.rotateZ(PileRenderer.pageMatrix, this.rotation);
                GlUtils.uniformScale(PileRenderer.pageMatrix, this.zoom);
                Matrix.multiplyMM(this.modelMatrix, 0, PileRenderer.gestureMatrix, 0, PileRenderer.pageMatrix, 0);
                // When selected, gestureMatrix can add its own scale, so the effective scale is read
                // from the length of the first column of the combined matrix.
                float scale = (float)Math.sqrt(this.modelMatrix[0] * this.modelMatrix[0] + this.modelMatrix[1] * this.modelMatrix[1] + this.modelMatrix[2] * this.modelMatrix[2]);
                this.invScale = scale != 0.0f ? 1.0f / scale : 0.0f;
            } else {
                GlUtils.setTranslation3d(this.modelMatrix, this.position.x, this.position.y, layerDepth * -2.0f);
                GlUtils.rotateZ(this.modelMatrix, this.rotation);
                GlUtils.uniformScale(this.modelMatrix, this.zoom);
                // Unselected: the effective scale is the zoom itself.
                this.invScale = this.zoom != 0.0f ? 1.0f / this.zoom : 0.0f;
            }

            Matrix.multiplyMM(PileRenderer.tempMatrix, 0, PileRenderer.viewProjMatrix, 0, this.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(PileRenderer.mvpMatrixUniform, 1, false, PileRenderer.tempMatrix, 0);
            boolean tileRequest = false;
            // Tile work runs only for photos that have a grid.
            if(this.previewSampleSize > 1) {
                // Sample size for this zoom, clamped to 1..32. invScale grows as the photo is
                // zoomed out, so fewer pixels are decoded.
                int power = GlUtils.nextPowerOfTwo((int)Math.ceil(this.invScale)) >> 1;
                if(power <= 0) {
                    power = 1;
                }

                if(power > 32) {
                    power = 32;
                }

                // Extra tiles added on each side, growing as the photo is zoomed out.
                int expansion = (int)Math.ceil(TiledPhoto.halfDiagonal * this.invScale);
                GlUtils.invertPoint(this.modelMatrix, this.visibleCenter);
                // Tile row and column of the visible centre, measured from the photo's top-left in
                // tile units. For example, halfHeight 1.5, centre y 0.2 and tile size 0.5 give
                // (1.5 - 0.2) / 0.5 = 2.6, so row 2. Expansion 1 then makes rows 1 to 4,
                // exclusive, before clamping.
                int startRow = (int)((this.halfHeight - this.visibleCenter.y) / this.tileWorldSize) - expansion;
                int startCol = (int)((this.visibleCenter.x + this.halfWidth) / this.tileWorldSize) - expansion;
                int endRow = (expansion << 1) + startRow + 1;
                int endCol = (expansion << 1) + startCol + 1;
                // Both ends are clamped to [0, tilesY] and [0, tilesX]. A range that misses the
                // photo becomes empty.
                if(startRow < 0) {
                    startRow = 0;
                }

                if(startRow > this.tilesY) {
                    startRow = this.tilesY;
                }

                if(endRow < 0) {
                    endRow = 0;
                }

                if(endRow > this.tilesY) {
                    endRow = this.tilesY;
                }

                if(startCol < 0) {
                    startCol = 0;
                }

                if(startCol > this.tilesX) {
                    startCol = this.tilesX;
                }

                if(endCol < 0) {
                    endCol = 0;
                }

                if(endCol > this.tilesX) {
                    endCol = this.tilesX;
                }

                // A changed range is published under the monitor loadTiles reads it with. Only a
                // change triggers a tile request.
                synchronized(this) {
                    if(this.visRowStart != startRow || this.visRowEnd != endRow || this.visColStart != startCol || this.visColEnd != endCol || this.visLevel != power) {
                        tileRequest = true;
                        this.visRowStart = startRow;
                        this.visRowEnd = endRow;
                        this.visColStart = startCol;
                        this.visColEnd = endCol;
                        this.visLevel = power;
                    }
                }

                // Tiles are drawn only while loadTiles reports that tiles may exist. Each strip
                // starts at vertex 4 * (row * tilesX + col).
                if(this.needsRefresh) {
                    for(int row = startRow; row < endRow; ++row) {
                        for(int col = startCol; col < endCol; ++col) {
                            if((this.tileStates[row][col] & 0x7f) != 0) {
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[row][col]);
                                // A first load in flight (state 0x80) is skipped, while a tile
                                // being reloaded keeps drawing its old texture.
                                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, (row << 2) * this.tilesX + (col << 2), 4);
                            }
                        }
                    }
                }
            }

            // The preview quad is drawn after the tile pass.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.previewTexture[0]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, this.tileCount << 2, 4);
            // With a frame mode set, the preview quad is drawn again, scaled up and moved back,
            // with a blank texture as the frame.
            if(PileRenderer.frameMode != 0) {
                // Reduces to 1 + frameWidth * invScale / halfWidth, which keeps the border
                // frameWidth world units wide at any zoom. With halfWidth 1, invScale 2 and
                // frameWidth 0.05 the factor is 1.1: 0.1 model units, or 0.05 after the 0.5 zoom.
                float frameScaleX = (this.halfWidth / this.invScale + PileRenderer.frameWidth) / this.halfWidth * this.invScale;
                float frameScaleY = (this.halfHeight / this.invScale + PileRenderer.frameWidth) / this.halfHeight * this.invScale;
                // For a selected photo, the scale is applied to pageMatrix before gestureMatrix,
                // in the same order its model matrix was built.
                if(selected) {
                    Matrix.scaleM(PileRenderer.frameMatrix, 0, PileRenderer.pageMatrix, 0, frameScaleX, frameScaleY, 1.0f);
                    Matrix.multiplyMM(PileRenderer.highlightMatrix, 0, PileRenderer.gestureMatrix, 0, PileRenderer.frameMatrix, 0);
                } else {
                    Matrix.scaleM(PileRenderer.highlightMatrix, 0, this.modelMatrix, 0, frameScaleX, frameScaleY, 1.0f);
                }

                // The frame's combined matrix is shifted 1 unit along -z so the frame lies apart
                // from the photo.
                PileRenderer.highlightMatrix[14] += -1.0f;
                Matrix.multiplyMM(PileRenderer.frameMatrix, 0, PileRenderer.viewProjMatrix, 0, PileRenderer.highlightMatrix, 0);
                GLES20.glUniformMatrix4fv(PileRenderer.mvpMatrixUniform, 1, false, PileRenderer.frameMatrix, 0);
                // The second blank texture marks a photo whose region decoder could not be made.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.fallbackTexture ? TiledPhoto.blankTextureIds[1] : TiledPhoto.blankTextureIds[0]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, this.tileCount << 2, 4);
            }

            PileRenderer.disableVertexAttribs();
            if(this.overlayAlpha != 0.0f) {
                PileRenderer.contentShader.makeCurrent();
            }

            boolean leftScreen = false;
            // Only an interrupted photo is checked here. Leaving the whole screen triggers the
            // hand-off below.
            if(this.interrupted) {
                // Same overlap test as intersectsViewport, against the full clip space
                float[] mvp = PileRenderer.tempMatrix;
                float topLeftX = mvp[0] * -this.halfWidth + mvp[4] * -this.halfHeight + mvp[12];
                float topLeftY = mvp[1] * -this.halfWidth + mvp[5] * -this.halfHeight + mvp[13];
                float topRightX = mvp[0] * -this.halfWidth + mvp[4] * this.halfHeight + mvp[12];
                float topRightY = mvp[1] * -this.halfWidth + mvp[5] * this.halfHeight + mvp[13];
                float bottomLeftX = mvp[0] * this.halfWidth + mvp[4] * -this.halfHeight + mvp[12];
                float bottomLeftY = mvp[1] * this.halfWidth + mvp[5] * -this.halfHeight + mvp[13];
                float bottomRightX = mvp[0] * this.halfWidth + mvp[4] * this.halfHeight + mvp[12];
                float bottomRightY = mvp[1] * this.halfWidth + mvp[5] * this.halfHeight + mvp[13];
                boolean onScreen = false;
                if(topLeftX > -1.0f && topLeftX < 1.0f && topLeftY < 1.0f && topLeftY > -1.0f) {
                    onScreen = true;
                } else if(topRightX > -1.0f && topRightX < 1.0f && topRightY < 1.0f && topRightY > -1.0f) {
                    onScreen = true;
                } else if(bottomLeftX > -1.0f && bottomLeftX < 1.0f && bottomLeftY < 1.0f && bottomLeftY > -1.0f) {
                    onScreen = true;
                } else if(bottomRightX > -1.0f && bottomRightX < 1.0f && bottomRightY < 1.0f && bottomRightY > -1.0f) {
                    onScreen = true;
                } else if(!(topLeftX * topRightX < 0.0f) && !(topLeftX * bottomLeftX < 0.0f) && !(topLeftX * bottomRightX < 0.0f) || !(topLeftY * topRightY < 0.0f) && !(topLeftY * bottomLeftY < 0.0f) && !(topLeftY * bottomRightY < 0.0f)) {
                    // Top bound y = 1 starting at x = -1: numA = -2 * deltaY and denom = 2 * dy.
                    float deltaX = 1.0f + topLeftX;
                    float deltaY = topLeftY - 1.0f;
                    float dx;
                    float dy = topRightY - topLeftY;
                    float numA = -2.0f * deltaY;
                    float numB = deltaX * dy - deltaY * (topRightX - topLeftX);
                    float denom = 2.0f * dy;
                    if(denom != 0.0f && numA != 0.0f) {
                        float invDenom = 1.0f / denom;
                        float ratioB = numB * invDenom;
                        float ratioA = invDenom * numA;
                        if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                            onScreen = true;
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + bottomLeftX;
                        deltaY = bottomLeftY - 1.0f;
                        dy = bottomRightY - bottomLeftY;
                        numA = -2.0f * deltaY;
                        numB = deltaX * dy - deltaY * (bottomRightX - bottomLeftX);
                        denom = 2.0f * dy;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + topRightX;
                        deltaY = topRightY - 1.0f;
                        dy = bottomRightY - topRightY;
                        numA = -2.0f * deltaY;
                        numB = deltaX * dy - deltaY * (bottomRightX - topRightX);
                        denom = 2.0f * dy;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + topLeftX;
                        deltaY = topLeftY - 1.0f;
                        dy = bottomLeftY - topLeftY;
                        numA = -2.0f * deltaY;
                        numB = deltaX * dy - deltaY * (bottomLeftX - topLeftX);
                        denom = 2.0f * dy;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    // The same edges against the bottom bound y = -1.
                    if(!onScreen) {
                        deltaX = 1.0f + topLeftX;
                        deltaY = 1.0f + topLeftY;
                        dy = topRightY - topLeftY;
                        numA = -2.0f * deltaY;
                        numB = deltaX * dy - deltaY * (topRightX - topLeftX);
                        denom = 2.0f * dy;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + bottomLeftX;
                        deltaY = 1.0f + bottomLeftY;
                        dy = bottomRightY - bottomLeftY;
                        numA = -2.0f * deltaY;
                        numB = deltaX * dy - deltaY * (bottomRightX - bottomLeftX);
                        denom = 2.0f * dy;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + topRightX;
                        deltaY = 1.0f + topRightY;
                        dy = bottomRightY - topRightY;
                        numA = -2.0f * deltaY;
                        numB = deltaX * dy - deltaY * (bottomRightX - topRightX);
                        denom = 2.0f * dy;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + topLeftX;
                        deltaY = 1.0f + topLeftY;
                        dy = bottomLeftY - topLeftY;
                        numA = -2.0f * deltaY;
                        numB = deltaX * dy - deltaY * (bottomLeftX - topLeftX);
                        denom = 2.0f * dy;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    // Left bound x = -1: ratioA = -deltaX / dx along the photo edge, and ratioB is
                    // the position up the bound.
                    if(!onScreen) {
                        deltaX = 1.0f + topLeftX;
                        dx = topRightX - topLeftX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (topRightY - topLeftY) - (1.0f + topLeftY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + bottomLeftX;
                        dx = bottomRightX - bottomLeftX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (bottomRightY - bottomLeftY) - (1.0f + bottomLeftY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + topRightX;
                        dx = bottomRightX - topRightX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (bottomRightY - topRightY) - (1.0f + topRightY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = 1.0f + topLeftX;
                        dx = bottomLeftX - topLeftX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (bottomLeftY - topLeftY) - (1.0f + topLeftY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    // The same edges against the right bound x = 1.
                    if(!onScreen) {
                        deltaX = topLeftX - 1.0f;
                        dx = topRightX - topLeftX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (topRightY - topLeftY) - (1.0f + topLeftY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = bottomLeftX - 1.0f;
                        dx = bottomRightX - bottomLeftX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (bottomRightY - bottomLeftY) - (1.0f + bottomLeftY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = topRightX - 1.0f;
                        dx = bottomRightX - topRightX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (bottomRightY - topRightY) - (1.0f + topRightY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }

                    if(!onScreen) {
                        deltaX = topLeftX - 1.0f;
                        dx = bottomLeftX - topLeftX;
                        numA = 2.0f * deltaX;
                        numB = deltaX * (bottomLeftY - topLeftY) - (1.0f + topLeftY) * dx;
                        denom = -2.0f * dx;
                        if(denom != 0.0f && numA != 0.0f) {
                            float invDenom = 1.0f / denom;
                            float ratioB = numB * invDenom;
                            float ratioA = invDenom * numA;
                            if(ratioB >= 0.0f && ratioB <= 1.0f && ratioA >= 0.0f && ratioA <= 1.0f) {
                                onScreen = true;
                            }
                        }
                    }
                } else {
                    onScreen = true;
                }

                // Fully off screen: stop drawing, stop the fling, drop the tile request and act on
                // the gesture kind.
                if(!onScreen) {
                    leftScreen = true;
                    this.edgeBounce = true;
                    tileRequest = false;
                    this.stopFling();
                    switch(this.gestureType) {
                        // Case 1 calls pushUndo, decrementCount and requestMore on the host.
                        // failed keeps the photo from loading again.
                        case 1:
                            this.host.pushUndo(this);
                            this.host.decrementCount();
                            this.host.requestMore();
                            this.failed = true;
                            break;
                        // Cases 2 and 3 pass the photo to queueTransfer on the desk returned by
                        // host.getLeft() or host.getRight().
                        case 2:
                            this.host.getLeft().queueTransfer(this);
                            break;
                        case 3:
                            this.host.getRight().queueTransfer(this);
                            break;
                        // Case 4 removes it. In bin mode it gets a delete task, with the recycle
                        // bin enabled a recycle task, and otherwise a PreparePhotoRunnable that
                        // loadTiles later posts to the renderer.
                        case 4: {
                            this.host.decrementCount();
                            Desktop desktop = this.host;
                            if(desktop.isBinMode()) {
                                DeleteResultTask task = new DeleteResultTask(this, desktop);
                                // Kept in loader; loadTiles hands it to Desktop.cancelTask, which
                                // submits it once the decoder is closed.
                                this.loader = new FileTask(new File(this.filePath), null, 3, task);
                            } else if(ImPile.isRecycleBinEnabled()) {
                                RecycleResultTask task = new RecycleResultTask(this, desktop);
                                this.loader = new FileTask(new File(this.filePath), null, 4, task);
                            } else {
                                this.pendingTask = new PreparePhotoRunnable(this);
                            }

                            this.failed = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            // A flung photo predicted to stop off screen becomes interrupted once it leaves the
            // padded viewport. From then on draw accelerates it and runs the full-screen test
            // above.
            if(!leftScreen && moving && this.offscreen && !this.intersectsViewport(PileRenderer.tempMatrix)) {
                this.interrupted = true;
                tileRequest = false;
            }

            // A loader pass is queued only for a changed range, and not for a photo on its way
            // out.
            if(tileRequest) {
                this.enqueue();
            }

            // True while anything still changes, so further frames are needed.
            return moving || animating;
        } else {
            return false;
        }
    }

    /**
     * Starts the overlay fade from the current opacity. callback runs when it reaches
     * targetOpacity.
     */
    final void fadeTo(float targetOpacity, float duration, Interpolator interpolator, Runnable callback) {
        this.fadeFrom = this.overlayAlpha;
        this.fadeTo = targetOpacity;
        this.fadeStartTime = SystemClock.elapsedRealtime();
        this.fadeDuration = duration;
        this.fadeInterpolator = interpolator;
        this.fadeDone = callback;
        this.fading = true;
        PileRenderer.surfaceView.requestRender();
    }

    /**
     * Runs on the renderer: deletes one tile texture and marks the tile empty. It is skipped after
     * recycle, which has already deleted every tile texture. The caller refunds the memory.
     */
    final void releaseTile(int row, int col) {
        if(!this.recycled) {
            GLES20.glDeleteTextures(1, this.textureIds[row], col);
            this.textureIds[row][col] = 0;
            this.tileStates[row][col] = 0;
        }
    }

    /**
     * Throws the photo off the desk. It turns to a random angle within ±85 over 0.5 s and pans to
     * double its x and to y 2 (upwards) or -2, and FinishRunnable runs at the end. dismissed makes
     * isIdle false from now on.
     */
    final void animateOut(boolean upwards) {
        this.stopFling();
        this.clearOverlay();
        this.dismissed = true;
        this.rotateTo(-85.0f + 170.0f * TiledPhoto.random.nextFloat(), 0.5f, PileRenderer.accelerateInterpolator, null);
        this.panTo(new PointF(this.position.x * 2.0f, !upwards ? -2.0f : 2.0f), 0.5f, PileRenderer.accelerateInterpolator, new FinishRunnable(this));
    }

    /**
     * Adds this photo once and wakes the loader. A photo already waiting is not added again, since
     * loadTiles reads the latest visible range anyway.
     */
    final void enqueue() {
        synchronized(pendingQueue) {
            if(!TiledPhoto.pendingQueue.contains(this)) {
                TiledPhoto.pendingQueue.addLast(this);
                TiledPhoto.pendingQueue.notifyAll();
            }
        }
    }

    /**
     * Marks the photo recycled and deletes its preview, vertex buffer and all tile textures. It
     * then queues the photo one last time, even if already queued, so loadTiles closes the decoder
     * and refunds its memory.
     */
    final void recycle() {
        this.recycled = true;
        PileRenderer.deselectPhoto(this);
        GLES20.glDeleteTextures(1, this.previewTexture, 0);
        if(this.buffersReady) {
            GLES20.glDeleteBuffers(1, this.vertexBufferIds, 0);
            for(int i = 0; i < this.tilesY; ++i) {
                GLES20.glDeleteTextures(this.tilesX, this.textureIds[i], 0);
            }
        }

        synchronized(pendingQueue) {
            TiledPhoto.pendingQueue.addLast(this);
            TiledPhoto.pendingQueue.notifyAll();
        }
    }

    /**
     * Halts fling, pan, rotation and zoom where they are and fades out any overlay. The fade
     * channel itself is left running.
     */
    final void stopAnimations() {
        this.velocity.x = 0.0f;
        this.velocity.y = 0.0f;
        this.flinging = false;
        this.panning = false;
        this.rotating = false;
        this.zooming = false;
        this.clearOverlay();
    }

    /**
     * Reads the model matrix of the last draw back into zoom, rotation and position, which commits
     * the gesture transform of a selected photo. Zooming below fitScale while fitted animates back
     * to the pre-fit placement.
     */
    final void syncFromMatrix() {
        GlUtils.decomposeMatrix(this.modelMatrix, this.stateBuffer);
        this.zoom = this.stateBuffer[0];
        this.rotation = this.stateBuffer[1];
        // position is stored without the desk's deskOffset.
        this.position.x = this.stateBuffer[2] - PileRenderer.deskOffset;
        this.position.y = this.stateBuffer[3];
        if(this.fitted && this.zoom < this.fitScale) {
            this.restoreDescriptor();
        }
    }

    /**
     * Stops motion and, unless fitted, saves the placement, so the pre-fit descriptor survives
     * while a fit is active.
     */
    final void settle() {
        this.stopAnimations();
        this.clearOverlay();
        if(!this.fitted) {
            this.saveDescriptor();
        }
    }

    /**
     * Switches between the fitted view and the saved placement.
     */
    final void toggleFit() {
        if(this.fitted) {
            this.restoreDescriptor();
        } else {
            this.fitToScreen(true);
        }
    }

    /**
     * Plays the entry animation for appearMode once the preview is ready. Mode 1 only redraws.
     * Modes 2 and 4 fly from basePosition to the placed spot from a random angle within ±85, and
     * mode 2 also grows from 10% zoom. Mode 3 grows from 1% zoom in 0.2 s. Target values are read
     * before the start values overwrite them.
     */
    final void runAction() {
        switch(this.appearMode) {
            case 1:
                PileRenderer.surfaceView.requestRender();
                break;
            case 2: {
                PointF target = new PointF(this.position.x, this.position.y);
                float targetRotation = this.rotation;
                float targetZoom = this.zoom;
                this.position.x = this.basePosition.x;
                this.position.y = this.basePosition.y;
                this.rotation = TiledPhoto.random.nextFloat() * 170.0f + -85.0f;
                this.zoom *= 0.1f;
                DecelerateInterpolator decelerate = PileRenderer.decelerateInterpolator;
                // The pan is set up here instead of through panTo so that x moves linearly while y
                // decelerates.
                this.panFrom.x = this.position.x;
                this.panFrom.y = this.position.y;
                this.panTo.x = target.x;
                this.panTo.y = target.y;
                this.panStartTime = SystemClock.elapsedRealtime();
                this.panDuration = 0.4f;
                this.panInterpolatorX = null;
                this.panInterpolatorY = decelerate;
                this.panDone = null;
                this.panning = true;
                PileRenderer.surfaceView.requestRender();
                this.rotateTo(targetRotation, 0.4f, PileRenderer.decelerateInterpolator, null);
                this.zoomTo(targetZoom, 0.4f, PileRenderer.accelerateInterpolator, null);
                break;
            }
            case 3: {
                float targetZoom = this.zoom;
                this.zoom *= 0.01f;
                this.zoomTo(targetZoom, 0.2f, PileRenderer.decelerateInterpolator, null);
                break;
            }
            case 4: {
                PointF target = new PointF(this.position.x, this.position.y);
                float targetRotation = this.rotation;
                this.position.x = this.basePosition.x;
                this.position.y = this.basePosition.y;
                this.rotation = TiledPhoto.random.nextFloat() * 170.0f + -85.0f;
                this.panTo(target, 0.4f, PileRenderer.decelerateInterpolator, null);
                this.rotateTo(targetRotation, 0.4f, PileRenderer.decelerateInterpolator, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fades a visible overlay to 0 over 0.2 s, linearly.
     */
    final void clearOverlay() {
        if(this.overlayAlpha != 0.0f) {
            this.fadeTo(0.0f, 0.2f, null, null);
        }
    }

    /**
     * Advances every running channel to PileRenderer.frameTime. Progress is elapsed seconds over
     * duration, shaped by the interpolator; 200 ms into a 0.4 s pan gives 0.5. At 1 or more, the
     * value snaps to its target, the flag clears and only then does the callback run, so a
     * callback may start a new animation on the same channel. Returns true if any channel ran this
     * frame.
     */
    public final boolean updateAnimations() {
        boolean animated = false;
        if(this.zooming) {
            float progress = (float)((PileRenderer.frameTime - this.zoomStartTime) * 0.001) / this.zoomDuration;
            this.zoom = (this.zoomInterpolator != null ? this.zoomInterpolator.getInterpolation(progress) : progress) * (this.zoomTo - this.zoomFrom) + this.zoomFrom;
            if(progress >= 1.0f) {
                this.zoom = this.zoomTo;
                this.zooming = false;
                if(this.zoomDone != null) {
                    this.zoomDone.run();
                }
            }

            animated = true;
        }

        if(this.rotating) {
            float progress = (float)((PileRenderer.frameTime - this.rotateStartTime) * 0.001) / this.rotateDuration;
            this.rotation = (this.rotateInterpolator != null ? this.rotateInterpolator.getInterpolation(progress) : progress) * (this.rotateTo - this.rotateFrom) + this.rotateFrom;
            if(progress >= 1.0f) {
                this.rotation = this.rotateTo;
                this.rotating = false;
                if(this.rotateDone != null) {
                    this.rotateDone.run();
                }
            }

            animated = true;
        }

        if(this.panning) {
            float progress = (float)((PileRenderer.frameTime - this.panStartTime) * 0.001) / this.panDuration;
            float panProgressX = this.panInterpolatorX != null ? this.panInterpolatorX.getInterpolation(progress) : progress;
            float panProgressY = this.panInterpolatorY != null ? this.panInterpolatorY.getInterpolation(progress) : progress;
            this.position.x = panProgressX * (this.panTo.x - this.panFrom.x) + this.panFrom.x;
            this.position.y = panProgressY * (this.panTo.y - this.panFrom.y) + this.panFrom.y;
            if(progress >= 1.0f) {
                this.position.x = this.panTo.x;
                this.position.y = this.panTo.y;
                this.panning = false;
                if(this.panDone != null) {
                    this.panDone.run();
                }
            }

            animated = true;
        }

        if(this.fading) {
            float progress = (float)((PileRenderer.frameTime - this.fadeStartTime) * 0.001) / this.fadeDuration;
            this.overlayAlpha = (this.fadeInterpolator != null ? this.fadeInterpolator.getInterpolation(progress) : progress) * (this.fadeTo - this.fadeFrom) + this.fadeFrom;
            if(progress >= 1.0f) {
                this.overlayAlpha = this.fadeTo;
                this.fading = false;
                if(this.fadeDone != null) {
                    this.fadeDone.run();
                }
            }

            animated = true;
        }

        return animated;
    }

    final PhotoDescriptor getDescriptor() {
        return this.descriptor.copy();
    }

    /**
     * Saved placement with appear mode 2 and the current position as its offset. bind turns the
     * offset into basePosition, so runAction flies the photo in from where it is now.
     */
    final PhotoDescriptor getSnapshotDescriptor() {
        PhotoDescriptor descriptor = this.descriptor.copy();
        descriptor.setAppearMode(2);
        descriptor.setOffset(this.position.x, this.position.y);
        return descriptor;
    }

    final void markFailed() {
        this.failed = true;
    }

    final boolean isFailed() {
        return this.failed;
    }

    /**
     * False once the photo is being flung off screen or has been dismissed.
     */
    final boolean isIdle() {
        return !this.interrupted && !this.dismissed;
    }

    final boolean isBounced() {
        return this.interrupted;
    }

    final Desktop getHost() {
        return this.host;
    }

    final String getFilePath() {
        return this.filePath;
    }

    final String getFileName() {
        return this.fileName;
    }

    final float[] getMatrix() {
        return this.modelMatrix;
    }

    final float getHalfWidth() {
        return this.halfWidth;
    }

    final float getHalfHeight() {
        return this.halfHeight;
    }

    /**
     * Frame width converted to model units at the current scale.
     */
    final float getRelativeScale() {
        return this.invScale * PileRenderer.frameWidth;
    }

    /**
     * Builds lines for file size, width and height, plus the date taken in DateFormat SHORT style
     * and the date deleted in MEDIUM style when each is non-zero.
     */
    final String getPropertiesText() {
        Resources resources = ImPile.getAppResources();
        StringBuilder builder = new StringBuilder();
        builder.append(resources.getString(R.string.photo_prop_filesize,
                Formatter.formatShortFileSize(PileRenderer.surfaceView.getContext(), this.fileSize)));
        builder.append("\n");
        builder.append(resources.getString(R.string.photo_prop_width, Integer.valueOf(this.width)));
        builder.append("\n");
        builder.append(resources.getString(R.string.photo_prop_height, Integer.valueOf(this.height)));
        if(this.dateTaken != 0L) {
            String date = DateFormat.getDateInstance(3).format(new Date(this.dateTaken));
            builder.append("\n");
            builder.append(resources.getString(R.string.photo_prop_datetaken, date));
        }

        if(this.dateDeleted != 0L) {
            String date = DateFormat.getDateInstance(2).format(new Date(this.dateDeleted));
            builder.append("\n");
            builder.append(resources.getString(R.string.photo_prop_datedeleted, date));
        }

        return builder.toString();
    }
}
