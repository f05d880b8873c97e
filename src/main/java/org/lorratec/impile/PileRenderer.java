package org.lorratec.impile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

final class PileRenderer implements RenderCallbacks {
    static int surfaceWidth;
    static int surfaceHeight;
    static float frameWidth;
    static boolean hasRgb8Extension;
    static boolean useRgb888;
    static volatile GlassButtonRing surfaceView;
    static long frameTime;
    static volatile Desktop currentDesk;
    private static ShaderProgram preFxaaShader;
    private static ShaderProgram fxaaShader;
    private static ShaderProgram blurShader;
    private static ShaderProgram circleShader;
    private static ShaderProgram circleFadeShader;
    private static ShaderProgram passthroughShader;
    private static int albumItemSize;
    private static int glassButtonSize;
    private static int glassDotSize;
    private static int buttonBlurPadding;
    private static int dotBlurPadding;
    private static int buttonMargin;
    private static float buttonScale;
    private static float dotScale;
    private static int buttonBlurSize;
    private static int dotBlurSize;
    private static int albumBarBlurWidth;
    private static int albumBarBlurHeight;
    private static float albumBarFade;
    private static long albumBarFadeStart;
    private static float swipeSpan;
    private static float swipeUndetectZone;
    private static long deskAnimStart;
    private static float deskAnimFrom;
    private static float deskAnimDuration;
    private static long touchDownTime;
    private static float smallFrameSize;
    private static float largeFrameSize;
    private static float pixelToNdcX;
    private static float pixelToNdcY;
    private static int maxToastWidth;
    private static int maxToastHeight;
    private static boolean deskSwitched;
    static TiledPhoto selectedPhoto;
    private static long buttonAnimStart;
    private static float buttonScaleFrom;
    private static float buttonScaleCurrent;
    private static boolean modeSwitching;
    private static long modeSwitchStart;
    private static float modeSwitchProgress;
    private static int buttonState;
    private static int toastWidth;
    private static int toastHeight;
    private static long toastAnimStart;
    private static long toastDuration;
    static int programId;
    static int positionAttrib;
    static int texCoordAttrib;
    static int mvpMatrixUniform;
    static int blurPassUniform;
    static int fxaaScaleUniform;
    static int paramsUniform;
    static int blurWeightsUniform;
    static int vec4Uniform;
    static ShaderProgram contentShader;
    static ShaderProgram blendColorShader;
    static ShaderProgram blendTexShader;
    static int flingOutPadding;
    static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.0f);
    static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.0f);
    private static OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1.0f);
    static int bytesPerPixel = 4;
    static final float[] modelMatrix = new float[16];
    private static float[] viewMatrix = new float[16];
    static final float[] viewProjMatrix = new float[16];
    private static float[] inverseViewProjMatrix = new float[16];
    static final float[] mvpMatrix = new float[16];
    static final float[] gestureMatrix = new float[16];
    static final float[] tempMatrix = new float[16];
    static final float[] pageMatrix = new float[16];
    static final float[] frameMatrix = new float[16];
    static final float[] highlightMatrix = new float[16];
    static final float[] tempMatrix2 = new float[16];
    private static float[] identityMatrix = new float[16];
    private static boolean touchDown = false;
    private static boolean touchOnPhoto = false;
    static boolean transforming = false;
    private static final PointF touchNdc = new PointF();
    private static final PointF touchDelta = new PointF();
    private static final PointF touchWorld = new PointF();
    private static final PointF panDelta = new PointF();
    private static final PointF touchDownPos = new PointF();
    private static final PointF touchUpPos = new PointF();
    static float deskOffset = 0.0f;
    private static float dragDistance = 0.0f;
    private static float dragDirection = 0.0f;
    private static boolean settling = false;
    private static boolean startingDrag = false;
    private static boolean dragging = false;
    private static volatile boolean active = false;
    static int detailLevel = 5;
    static int frameMode = 1;
    static float pixelSize = 0.0f;
    static boolean forceFxaa = false;
    static boolean copyMode = false;
    static boolean blurEnabled = true;
    static boolean showModeIcons = true;
    private static boolean albumBarVisible = true;
    private static final int[] buttonVbo = new int[1];
    private static final int[] blurFramebuffers = new int[6];
    private static final int[] blurTextures = new int[6];
    private static final int[] buttonTextures = new int[7];
    private static final int[] toastTexture = new int[1];
    private static final float[] buttonBlurProjection = new float[16];
    private static final float[] dotBlurProjection = new float[16];
    private static final float[] albumBarBlurProjection = new float[16];
    private static boolean buffersCreated = false;
    private static PointF buttonCenter = new PointF();
    private static boolean albumBarFading = false;
    private static int buttonAnim = 0;
    private static int selectedSector = -1;
    /**
     * Read through getMenuState. It is volatile so readers on other threads see the latest write.
     */
    private static volatile int menuState = 1;
    private static int toastState = 0;
    private static float toastScale = 0.0f;
    private static float toastAlpha = 1.0f;
    private static float toastOffsetY = 0.0f;
    TextView toastView;

    /**
     * The eye sits at z = 1 looking at the origin with y up. identityMatrix serves the full-screen
     * blur quad.
     */
    public PileRenderer(final GlassButtonRing view) {
        surfaceView = view;
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                0.0f);
        Matrix.setIdentityM(identityMatrix, 0);
    }

    private static void startDeskSettle(final float duration) {
        deskAnimFrom = deskOffset;
        deskAnimStart = SystemClock.elapsedRealtime();
        deskAnimDuration = duration;
        settling = true;
        startingDrag = false;
        dragging = false;
        surfaceView.requestRender();
    }

    static void onTouchDown(final float x, final float y) {
        touchDownTime = SystemClock.elapsedRealtime();
        touchDownPos.x = x;
        touchDownPos.y = y;
        touchDown = true;
        dragDistance = 0.0f;
        // Photo positions are relative to a desk at rest, so hit testing happens only when no desk
        // is sliding. Otherwise a touch never counts as landing on a photo.
        if (deskOffset == 0.0f) {
            // Maps screen pixels to normalised device coordinates: x goes from 0..width to -1..1,
            // and y is flipped because screen y grows downward. With 1080 × 1920, pixel (540, 0)
            // becomes (0, 1).
            touchNdc.x = pixelToNdcX * x - 1.0f;
            touchNdc.y = pixelToNdcY * y + 1.0f;
            GlUtils.transformPoint(inverseViewProjMatrix, touchNdc, touchWorld);
            touchOnPhoto = currentDesk.hitTest(touchWorld);
        }
        else {
            touchOnPhoto = false;
        }
    }

    /**
     * Builds gestureMatrix from the focus point, rotation, scale and pan, each mapped from pixels
     * to world units. The order of the calls sets the composed transform. transforming stays true
     * until endTransform, which calls syncFromMatrix on the photo.
     */
    static void onTransform(final float rotation, final float scale, final float focusX, final float focusY,
            final float panX, final float panY) {
        if (selectedPhoto != null) {
            touchNdc.x = pixelToNdcX * focusX - 1.0f;
            touchNdc.y = pixelToNdcY * focusY + 1.0f;
            GlUtils.transformPoint(inverseViewProjMatrix, touchNdc, touchWorld);
            touchNdc.x = pixelToNdcX * panX;
            touchNdc.y = pixelToNdcY * panY;
            GlUtils.transformVector(inverseViewProjMatrix, touchNdc, panDelta);
            panDelta.x -= touchWorld.x;
            panDelta.y -= touchWorld.y;
            GlUtils.setTranslationPoint(gestureMatrix, touchWorld);
            GlUtils.rotateZ(gestureMatrix, rotation);
            GlUtils.uniformScale(gestureMatrix, scale);
            GlUtils.translate(gestureMatrix, panDelta);
            transforming = true;
            surfaceView.requestRender();
        }
    }

    static void setSelectedSector(final int sector) {
        selectedSector = sector;
        surfaceView.requestRender();
    }

    /**
     * Marks the switch so that onDeskSettled runs PageBackAction. Switching to the desk already
     * shown runs that at once instead of animating.
     */
    static void switchToDesk(final Desktop desktop) {
        deskSwitched = true;
        if (currentDesk != desktop) {
            if (currentDesk == desktop.getLeft()) {
                // When the target is a neighbour, the offset is re-based by one desk width so the
                // new desk starts where it was drawn and then settles to 0. A desk that is not a
                // neighbour keeps the current offset.
                deskOffset += Desktop.deskWidth;
            }
            else if (currentDesk == desktop.getRight()) {
                deskOffset -= Desktop.deskWidth;
            }
            currentDesk.refresh();
            currentDesk = desktop;
            desktop.redrawAll();
            startDeskSettle(0.3f);
        }
        else {
            onDeskSettled();
        }
    }

    /**
     * Selecting the same photo again does nothing. Replacing a photo cancels the old photo's fade.
     */
    static void selectPhoto(final TiledPhoto photo) {
        if (selectedPhoto != null) {
            if (selectedPhoto == photo) {
                return;
            }
            selectedPhoto.clearOverlay();
        }
        selectedPhoto = photo;
    }

    /**
     * Draws the current desk and, while it is offset, the neighbour on the side it reveals. A
     * positive offset shows the left desk one desk width further left. Both use vertices 8 to 11
     * of the bound buffer.
     */
    private static void drawDesks(final float[] projection, final float currentScale, final float neighbourScale) {
        GlUtils.setTranslationXY(modelMatrix, deskOffset, 0.0f);
        GlUtils.uniformScale(modelMatrix, currentScale);
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Desktop.fboTextures[currentDesk.index]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
        if (deskOffset != 0.0f) {
            float neighbourOffset;
            Desktop neighbour;
            if (deskOffset < 0.0f) {
                neighbour = currentDesk.getRight();
                neighbourOffset = deskOffset + Desktop.deskWidth;
            }
            else {
                neighbour = currentDesk.getLeft();
                neighbourOffset = deskOffset - Desktop.deskWidth;
            }
            GlUtils.setTranslationXY(modelMatrix, neighbourOffset, 0.0f);
            GlUtils.uniformScale(modelMatrix, neighbourScale);
            Matrix.multiplyMM(mvpMatrix, 0, projection, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Desktop.fboTextures[neighbour.index]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
        }
    }

    /**
     * glGetError reports one queued error per call, so this loops until it reads GL_NO_ERROR and
     * logs each error. It returns true if any error was pending.
     */
    static boolean checkGlError(final String op) {
        boolean failed = false;
        while (true) {
            final int error = GLES20.glGetError();
            if (error == GLES20.GL_NO_ERROR) {
                return failed;
            }
            Log.e("ImPile", op + ": glError " + error);
            failed = true;
        }
    }

    private static boolean loadResourceTexture(final int[] textures, final int index, final Resources resources,
            final int resId) {
        boolean isTexture = false;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the stored pixel size, without density scaling.
            options.inScaled = false;
            options.inDensity = resources.getDisplayMetrics().densityDpi;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
            GLES20.glGenTextures(1, textures, index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Rows whose byte length is not a multiple of 4 need an unpack alignment of 1. The
            // default of 4 is restored afterwards for later uploads.
            if (bitmap.getRowBytes() % 4 != 0) {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            }
            else {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            // The bitmap is recycled once uploaded; the texture keeps its own copy of the pixels.
            bitmap.recycle();
            // Returns whether the texture name is valid. A decode failure lands in the catch and
            // returns false.
            isTexture = GLES20.glIsTexture(textures[index]);
        }
        catch (Exception ex) {
            Log.e("ImPile", "loadGLTexture() - decode failed for resource");
        }
        return isTexture;
    }

    /**
     * Uploads the bitmap into textures[index] and recycles it, so callers must not use the bitmap
     * afterwards. A null or already recycled bitmap only logs and returns false.
     */
    static boolean loadBitmapTexture(final int[] textures, final int index, final Bitmap bitmap) {
        boolean isTexture = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            GLES20.glGenTextures(1, textures, index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            if (bitmap.getRowBytes() % 4 != 0) {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            }
            else {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            bitmap.recycle();
            isTexture = GLES20.glIsTexture(textures[index]);
        }
        else {
            Log.e("ImPile", "loadGLTexture() - bitmap is null or recycled");
        }
        return isTexture;
    }

    static void onTouchMove(final float deltaX, final float deltaY) {
        // Deltas are vectors, so no -1/+1 origin shift is applied, unlike the point conversion in
        // onTouchDown.
        touchNdc.x = pixelToNdcX * deltaX;
        touchNdc.y = pixelToNdcY * deltaY;
        GlUtils.transformVector(inverseViewProjMatrix, touchNdc, touchDelta);
        dragDistance += touchDelta.x;
        // Only the last horizontal delta sets the direction, and onTouchUp uses it to decide
        // whether a slide commits.
        dragDirection = touchDelta.x < 0.0f ? -1.0f : 1.0f;
        if (selectedPhoto != null) {
            selectedPhoto.position.x += touchDelta.x;
            selectedPhoto.position.y += touchDelta.y;
            surfaceView.requestRender();
        }
        else if (dragging) {
            deskOffset += touchDelta.x;
            surfaceView.requestRender();
        }
        else if (!startingDrag && Math.abs(dragDistance) > 0.1f) {
            deskAnimFrom = deskOffset;
            deskAnimStart = SystemClock.elapsedRealtime();
            deskAnimDuration = 0.3f;
            startingDrag = true;
            settling = false;
            surfaceView.requestRender();
        }
    }

    static void onButtonAction(final int action) {
        switch (action) {
            case 0: {
                copyMode = !copyMode;
                modeSwitchProgress = 0.0f;
                modeSwitching = true;
                modeSwitchStart = SystemClock.elapsedRealtime();
                surfaceView.requestRender();
                if (ImPile.isNotifySwitchMode()) {
                    if (copyMode) {
                        ImPile.showToastRes(R.string.copy_mode_selected, 1);
                        break;
                    }
                    ImPile.showToastRes(R.string.move_mode_selected, 1);
                }
                break;
            }
            case 1: {
                final Desktop left = currentDesk.getLeft();
                // Renders the current desk into the left desk's framebuffer, with the FXAA passes
                // when available, and reads it back. The left desk is then drawn again.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, Desktop.fboIds[left.index]);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, Desktop.vboIds[0]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                if (fxaaShader != null) {
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                    preFxaaShader.makeCurrent();
                    enableVertexAttribs();
                    GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, viewProjMatrix, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Desktop.fboTextures[currentDesk.index]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
                    disableVertexAttribs();
                    fxaaShader.makeCurrent();
                    enableVertexAttribs();
                    GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, viewProjMatrix, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Desktop.fboTextures[currentDesk.index]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
                    disableVertexAttribs();
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                }
                else {
                    contentShader.makeCurrent();
                    enableVertexAttribs();
                    GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, viewProjMatrix, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Desktop.fboTextures[currentDesk.index]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
                    disableVertexAttribs();
                }
                final int width = surfaceWidth;
                final int height = surfaceHeight;
                // One int per pixel matches the 4-byte RGBA read-back. At 1080 × 1920 that is
                // 2,073,600 ints, about 8.3 MB. The save runs on a separate thread.
                final int[] pixels = new int[width * height];
                final IntBuffer wrap = IntBuffer.wrap(pixels);
                ((Buffer) wrap).position(0);
                GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
                // glReadPixels returns rows starting from the bottom of the framebuffer.
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, wrap);
                contentShader.makeCurrent();
                left.draw();
                new Thread(new PixelSaveTask(pixels, height, width)).start();
                break;
            }
            case 2: {
                ImPile.runOnMainThread(new PhotoPickAction());
                break;
            }
            case 3: {
                currentDesk.undoLast();
                break;
            }
            case 4: {
                currentDesk.growLimit();
                break;
            }
            case 5: {
                if (currentDesk.isBinMode()) {
                    ImPile.showToastRes(R.string.dont_change_trash_background, 2);
                    break;
                }
                ImPile.runOnMainThread(new TrashAction());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Logs before throwing, so the message reaches the log even if the exception is caught further
     * up.
     */
    static void throwError(final String message) {
        Log.e("ImPile", message);
        throw new RuntimeException(message);
    }

    /**
     * Works like switchToDesk but does not mark the switch, and a null desk is ignored.
     */
    static void showDesk(final Desktop desktop) {
        if (currentDesk != desktop && desktop != null) {
            if (currentDesk == desktop.getLeft()) {
                deskOffset += Desktop.deskWidth;
            }
            else if (currentDesk == desktop.getRight()) {
                deskOffset -= Desktop.deskWidth;
            }
            currentDesk.refresh();
            currentDesk = desktop;
            desktop.redrawAll();
            startDeskSettle(0.3f);
        }
    }

    static void deselectPhoto(final TiledPhoto photo) {
        if (selectedPhoto == photo) {
            selectedPhoto = null;
        }
    }

    static void onTouchUp(final float x, final float y) {
        boolean checkSwipe = false;
        touchDown = false;
        dragging = false;
        startingDrag = false;
        touchUpPos.x = x;
        touchUpPos.y = y;
        if (deskOffset != 0.0f) {
            // A slide commits to the neighbour only past 0.2 world units and only while the last
            // move still points that way; otherwise it springs back. Re-basing by deskWidth keeps
            // the new desk where it was drawn. With an offset of 0.5, the left desk was drawn at
            // 0.5 − deskWidth, which becomes the new offset.
            if (deskOffset > 0.2f && dragDirection > 0.0f) {
                currentDesk.refresh();
                deskOffset -= Desktop.deskWidth;
                (currentDesk = currentDesk.getLeft()).redrawAll();
            }
            else if (deskOffset < -0.2f && dragDirection < 0.0f) {
                currentDesk.refresh();
                deskOffset += Desktop.deskWidth;
                (currentDesk = currentDesk.getRight()).redrawAll();
            }
            else {
                checkSwipe = true;
            }
            startDeskSettle(0.3f);
        }
        else {
            checkSwipe = true;
        }
        // A short gesture without a selected photo counts as a swipe
        if (checkSwipe && selectedPhoto == null && frameTime - touchDownTime < 500L) {
            // The time limit is measured against the last drawn frame's time, not the time of this
            // event.
            final float moveX = x - touchDownPos.x;
            final float moveY = y - touchDownPos.y;
            final float absX = Math.abs(moveX);
            final float absY = Math.abs(moveY);
            // A swipe needs one axis to be at least twice the other; diagonal moves do nothing.
            if (absX < absY * 0.5f) {
                // A downward swipe starting within swipeUndetectZone of the top edge is ignored,
                // as is an upward swipe starting within it of the bottom edge.
                if (moveY > swipeSpan && touchDownPos.y > swipeUndetectZone) {
                    currentDesk.snapshot();
                    currentDesk.requestMore();
                }
                else if (-moveY > swipeSpan && surfaceHeight - touchDownPos.y > swipeUndetectZone) {
                    currentDesk.restoreSnapshot();
                }
            }
            else if (absY < absX * 0.5f) {
                // A rightward swipe brings in the left desk and a leftward one the right desk.
                // Each settles over 0.4 s rather than the 0.3 s used after a drag.
                if (moveX > swipeSpan) {
                    currentDesk.refresh();
                    deskOffset -= Desktop.deskWidth;
                    (currentDesk = currentDesk.getLeft()).redrawAll();
                    startDeskSettle(0.4f);
                }
                else if (-moveX > swipeSpan) {
                    currentDesk.refresh();
                    deskOffset += Desktop.deskWidth;
                    (currentDesk = currentDesk.getRight()).redrawAll();
                    startDeskSettle(0.4f);
                }
            }
        }
        surfaceView.requestRender();
    }

    static void onFling(final float velocityX, final float velocityY) {
        if (selectedPhoto != null) {
            touchNdc.x = pixelToNdcX * velocityX;
            touchNdc.y = pixelToNdcY * velocityY;
            GlUtils.transformVector(inverseViewProjMatrix, touchNdc, touchDelta);
            final int direction = TouchHelper.findIndex(touchUpPos.x, touchUpPos.y, velocityX, velocityY);
            selectedPhoto.onGesture(direction, touchDelta);
        }
    }

    static void enableVertexAttribs() {
        // The 20-byte stride is three position floats plus two texture floats, and texture
        // coordinates start 12 bytes in. Every buffer drawn with these attributes must use that
        // layout.
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        // A location of -1 marks a program without texture coordinates. Passing it to the
        // attribute calls would raise a GL error.
        if (texCoordAttrib != -1) {
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, 12);
            GLES20.glEnableVertexAttribArray(texCoordAttrib);
        }
    }

    static void disableVertexAttribs() {
        GLES20.glDisableVertexAttribArray(positionAttrib);
        if (texCoordAttrib != -1) {
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }
    }

    public static void hideToast() {
        if (toastState == 3) {
            toastState = 2;
            toastAnimStart = SystemClock.elapsedRealtime();
            surfaceView.requestRender();
        }
    }

    /**
     * Allowed when idle or in the middle of a hide (buttonState stays 1 while the dot shrinks).
     * Reversing a hide starts from the current scale, so the size does not jump.
     */
    static void showGlassDot() {
        if ((buttonState == 0 && buttonAnim == 0) || buttonAnim == 2) {
            if (buttonAnim == 2) {
                buttonScaleFrom = buttonScaleCurrent;
            }
            else {
                buttonScaleFrom = 0.0f;
            }
            buttonState = 1;
            buttonAnim = 1;
            buttonAnimStart = SystemClock.elapsedRealtime();
            surfaceView.requestRender();
        }
    }

    /**
     * Allowed when idle or in the middle of a grow. menuState drops to 0 as soon as hiding begins.
     */
    static void hideGlassDot() {
        if (buttonState == 1 && (buttonAnim == 0 || buttonAnim == 1)) {
            if (buttonAnim == 1) {
                buttonScaleFrom = buttonScaleCurrent;
            }
            else {
                buttonScaleFrom = buttonScale;
            }
            menuState = 0;
            buttonState = 1;
            buttonAnim = 2;
            buttonAnimStart = SystemClock.elapsedRealtime();
            surfaceView.requestRender();
        }
    }

    /**
     * Expanding works from the dot or in the middle of a collapse, again starting from the current
     * scale.
     */
    static void expandGlassButton() {
        if (buttonState != 0 && (buttonAnim == 0 || buttonAnim == 4)) {
            if (buttonAnim == 4) {
                buttonScaleFrom = buttonScaleCurrent;
            }
            else {
                buttonScaleFrom = dotScale;
            }
            buttonState = 2;
            buttonAnim = 3;
            buttonAnimStart = SystemClock.elapsedRealtime();
            surfaceView.requestRender();
        }
    }

    /**
     * menuState returns to 1 as soon as the collapse starts, but it becomes 2 only once an
     * expansion finishes.
     */
    static void collapseGlassButton() {
        if (buttonState != 0 && (buttonAnim == 0 || buttonAnim == 3)) {
            if (buttonAnim == 3) {
                buttonScaleFrom = buttonScaleCurrent;
            }
            else {
                buttonScaleFrom = buttonScale;
            }
            menuState = 1;
            buttonState = 2;
            buttonAnim = 4;
            buttonAnimStart = SystemClock.elapsedRealtime();
            surfaceView.requestRender();
        }
    }

    static int getMenuState() {
        return menuState;
    }

    static void showAlbumBar() {
        if (!albumBarVisible) {
            albumBarVisible = true;
            albumBarFading = true;
            albumBarFade = 0.0f;
            albumBarFadeStart = SystemClock.elapsedRealtime();
            surfaceView.requestRender();
        }
    }

    /**
     * Hiding is immediate; only showing fades in.
     */
    static void hideAlbumBar() {
        if (albumBarVisible) {
            albumBarVisible = false;
            albumBarFading = false;
            albumBarFade = 0.0f;
            surfaceView.requestRender();
        }
    }

    static void clearDeskSwitched() {
        deskSwitched = false;
    }

    static boolean isDeskSwitched() {
        return deskSwitched;
    }

    /**
     * Taps act only while no desk is sliding. A tap with nothing selected goes to the activity,
     * and a tap on the selected photo fits it.
     */
    static void onSingleTap() {
        if (deskOffset == 0.0f) {
            if (selectedPhoto == null) {
                final MainActivity activity = ImPile.getMainActivity();
                if (activity != null) {
                    activity.runToggle();
                }
            }
            else if (touchOnPhoto) {
                selectedPhoto.toggleFit();
            }
        }
    }

    /**
     * Without a selected photo, the action depends on whether the desk is in bin mode. With one,
     * the photo runs an overlay animation that ends in a PropertiesAction.
     */
    static void onLongPress() {
        if (selectedPhoto == null) {
            final Desktop desktop = currentDesk;
            final int x = (int) touchDownPos.x;
            final int y = (int) touchDownPos.y;
            if (desktop.isBinMode()) {
                ImPile.runOnMainThread(new PhotoTapAction(x, y));
            }
            else {
                final SortablePhoto target = new SortablePhoto();
                target.displayName = desktop.getTitle();
                target.folderPath = desktop.getCurrentPath();
                ImPile.runOnMainThread(new PhotoDragAction(target, x, y));
            }
        }
        else {
            final TiledPhoto photo = selectedPhoto;
            String folderText;
            String sourceTitle;
            if (photo.getHost().isBinMode()) {
                sourceTitle = photo.getTitle();
                folderText = ImPile.getAppContext().getString(R.string.photo_prop_srcfolder,
                        sourceTitle != null ? sourceTitle : "/");
            }
            else {
                // getParent returns null for a path with no parent part, and "/" is used in that
                // case.
                final String parent = new File(photo.getFilePath()).getParent();
                final String folder = parent == null ? "/" : parent;
                folderText = ImPile.getAppContext().getString(R.string.photo_prop_folder, folder);
                sourceTitle = null;
            }
            final String filePath = photo.getFilePath();
            final String fileName = photo.getFileName();
            final Uri uri = photo.getUri();
            final String detailsText = photo.getPropertiesText();
            final int x = (int) touchDownPos.x;
            final int y = (int) touchDownPos.y;
            photo.setOverlay(0.0f, 0.2f, 1.0f, 0.0f);
            photo.fadeTo(0.4f, 0.15f, null,
                    new PropertiesAction(filePath, fileName, detailsText, folderText, uri, sourceTitle, x, y));
        }
    }

    static void endTransform() {
        transforming = false;
        surfaceView.requestRender();
        if (selectedPhoto != null) {
            selectedPhoto.syncFromMatrix();
        }
    }

    static boolean isPortrait() {
        return surfaceHeight > surfaceWidth;
    }

    static void cancelPhotoFade() {
        if (selectedPhoto != null) {
            selectedPhoto.clearOverlay();
        }
    }

    /**
     * After a settle, a marked switch goes back through PageBackAction; otherwise the title shows
     * the current desk. The mark stays set until clearDeskSwitched.
     */
    private static void onDeskSettled() {
        if (deskSwitched) {
            ImPile.runOnMainThread(new PageBackAction());
        }
        else {
            final MainActivity activity = ImPile.getMainActivity();
            if (activity != null) {
                activity.setTitleText(currentDesk.getTitle());
            }
        }
    }

    @Override
    public final void onSurfaceCreated() {
        active = true;
        copyMode = ImPile.getPrefs().getBoolean("is_copy_mode", false);
    }

    @Override
    public final void onSurfaceChanged(final int width, final int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        pixelToNdcX = 2.0f / width;
        pixelToNdcY = -2.0f / height;
        GLES20.glViewport(0, 0, width, height);
        final float aspect = (float) width / height;
        final float[] projection = new float[16];
        // The projection keeps world units square. In portrait the height spans 2 units and x
        // spans ±aspect; in landscape the width spans 2 units. pixelSize is then world units per
        // pixel on both axes. For 1080 × 1920 it is 2 / 1920 ≈ 0.00104, and the visible x range is
        // ±0.5625.
        if (height > width) {
            Matrix.orthoM(projection, 0, -aspect, aspect, -1.0f, 1.0f, 0.0f, 256.0f);
            pixelSize = Math.abs(pixelToNdcY);
        }
        else {
            Matrix.orthoM(projection, 0, -1.0f, 1.0f, -1.0f / aspect, 1.0f / aspect, 0.0f, 256.0f);
            pixelSize = Math.abs(pixelToNdcX);
        }
        switch (frameMode) {
            case 0: {
                frameWidth = 0.0f;
                break;
            }
            case 1: {
                frameWidth = pixelSize * smallFrameSize;
                break;
            }
            case 2: {
                frameWidth = pixelSize * largeFrameSize;
                break;
            }
            default:
                break;
        }
        Matrix.multiplyMM(viewProjMatrix, 0, projection, 0, viewMatrix, 0);
        Matrix.invertM(inverseViewProjMatrix, 0, viewProjMatrix, 0);
        if (preFxaaShader != null) {
            preFxaaShader.makeCurrent();
            GLES20.glUniform2f(paramsUniform, 1.0f / width, 1.0f / height);
            fxaaShader.makeCurrent();
            GLES20.glUniform2f(paramsUniform, 1.0f / width, 1.0f / height);
            contentShader.makeCurrent();
        }
        Desktop.setupBuffers(width, height);
        TiledPhoto.updateViewport(width, height);
        TouchHelper.setSize(width, height);
        // The old vertex buffer, framebuffers and blur textures are deleted before being recreated
        // at the new size, so repeated size changes do not keep earlier objects alive.
        if (buffersCreated) {
            GLES20.glDeleteBuffers(1, buttonVbo, 0);
            GLES20.glDeleteFramebuffers(6, blurFramebuffers, 0);
            GLES20.glDeleteTextures(6, blurTextures, 0);
        }
        final float buttonSize = glassButtonSize * pixelSize;
        final float dotInset = (buttonSize - glassDotSize * pixelSize) * 0.5f;
        final float buttonBlurPad = buttonBlurPadding * pixelSize;
        final float dotBlurPad = dotBlurPadding * pixelSize;
        final float margin = buttonMargin * pixelSize;
        // Half the visible extent in world units. In portrait, halfWidth equals aspect and
        // halfHeight equals 1.
        final float halfWidth = surfaceWidth * pixelSize * 0.5f;
        final float halfHeight = surfaceHeight * pixelSize * 0.5f;
        final float barHeight = albumItemSize * pixelSize;
        // Blur targets have half the resolution of the button area minus its padding. A 120 px
        // button with 10 px padding gives (120 − 20) / 2 = 50 texels.
        buttonBlurSize = (glassButtonSize - (buttonBlurPadding << 1)) / 2;
        dotBlurSize = (glassDotSize - (dotBlurPadding << 1)) / 2;
        albumBarBlurWidth = surfaceWidth / 2;
        albumBarBlurHeight = albumItemSize / 2;
        // The button sits in the bottom-right corner, inset by the margin. World y grows upward,
        // so the top edge is the bottom edge plus the button size.
        final PointF buttonTopLeft = new PointF(halfWidth - (buttonSize + margin), -halfHeight + (buttonSize + margin));
        final PointF buttonBottomRight = new PointF(halfWidth - margin, margin + -halfHeight);
        final PointF dotTopLeft = new PointF(buttonTopLeft.x + dotInset, buttonTopLeft.y - dotInset);
        final PointF dotBottomRight = new PointF(buttonBottomRight.x - dotInset, dotInset + buttonBottomRight.y);
        final PointF buttonBlurTopLeft = new PointF(buttonTopLeft.x + buttonBlurPad, buttonTopLeft.y - buttonBlurPad);
        final PointF buttonBlurBottomRight = new PointF(buttonBottomRight.x - buttonBlurPad,
                buttonBlurPad + buttonBottomRight.y);
        final PointF dotBlurTopLeft = new PointF(dotTopLeft.x + dotBlurPad, dotTopLeft.y - dotBlurPad);
        final PointF dotBlurBottomRight = new PointF(dotBottomRight.x - dotBlurPad, dotBottomRight.y + dotBlurPad);
        final PointF barTopLeft = new PointF(-halfWidth, halfHeight);
        final PointF barBottomRight = new PointF(halfWidth, halfHeight - barHeight);
        // Each blur projection covers only the screen area behind its element. Drawing the desks
        // through it into a small target captures just that region.
        Matrix.orthoM(buttonBlurProjection, 0, buttonBlurTopLeft.x, buttonBlurBottomRight.x, buttonBlurBottomRight.y,
                buttonBlurTopLeft.y, 0.0f, 256.0f);
        Matrix.orthoM(dotBlurProjection, 0, dotBlurTopLeft.x, dotBlurBottomRight.x, dotBlurBottomRight.y,
                dotBlurTopLeft.y, 0.0f, 256.0f);
        Matrix.orthoM(albumBarBlurProjection, 0, barTopLeft.x, barBottomRight.x, barBottomRight.y, barTopLeft.y,
                0.0f, 256.0f);
        final float halfButton = 0.5f * buttonSize;
        buttonCenter.x = buttonTopLeft.x + halfButton;
        buttonCenter.y = buttonTopLeft.y - halfButton;
        // Interleaved vertex data: x, y, z, u, v per vertex, four vertices per quad
        final float[] vertices = new float[]{
                -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
                -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
                1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
                1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
                buttonBlurTopLeft.x, buttonBlurTopLeft.y, 0.0f, 0.0f, 1.0f,
                buttonBlurTopLeft.x, buttonBlurBottomRight.y, 0.0f, 0.0f, 0.0f,
                buttonBlurBottomRight.x, buttonBlurTopLeft.y, 0.0f, 1.0f, 1.0f,
                buttonBlurBottomRight.x, buttonBlurBottomRight.y, 0.0f, 1.0f, 0.0f,
                barTopLeft.x, barTopLeft.y, 0.0f, 0.0f, 1.0f,
                barTopLeft.x, barBottomRight.y, 0.0f, 0.0f, 0.0f,
                barBottomRight.x, barTopLeft.y, 0.0f, 1.0f, 1.0f,
                barBottomRight.x, barBottomRight.y, 0.0f, 1.0f, 0.0f,
                buttonTopLeft.x, buttonTopLeft.y, 0.0f, 0.0f, 0.0f,
                buttonTopLeft.x, buttonBottomRight.y, 0.0f, 0.0f, 1.0f,
                buttonBottomRight.x, buttonTopLeft.y, 0.0f, 1.0f, 0.0f,
                buttonBottomRight.x, buttonBottomRight.y, 0.0f, 1.0f, 1.0f,
                -halfButton, halfButton, 0.0f, 0.0f, 0.0f,
                -halfButton, -halfButton, 0.0f, 0.0f, 1.0f,
                halfButton, halfButton, 0.0f, 1.0f, 0.0f,
                halfButton, -halfButton, 0.0f, 1.0f, 1.0f,
                dotTopLeft.x, dotTopLeft.y, 0.0f, 0.0f, 0.0f,
                dotTopLeft.x, dotBottomRight.y, 0.0f, 0.0f, 1.0f,
                dotBottomRight.x, dotTopLeft.y, 0.0f, 1.0f, 0.0f,
                dotBottomRight.x, dotBottomRight.y, 0.0f, 1.0f, 1.0f,
                dotBlurTopLeft.x, dotBlurTopLeft.y, 0.0f, 0.0f, 1.0f,
                dotBlurTopLeft.x, dotBlurBottomRight.y, 0.0f, 0.0f, 0.0f,
                dotBlurBottomRight.x, dotBlurTopLeft.y, 0.0f, 1.0f, 1.0f,
                dotBlurBottomRight.x, dotBlurBottomRight.y, 0.0f, 1.0f, 0.0f,
                -0.5f, -0.5f, 0.0f, 0.0f, 1.0f,
                -0.5f, 0.5f, 0.0f, 0.0f, 0.0f,
                0.5f, -0.5f, 0.0f, 1.0f, 1.0f,
                0.5f, 0.5f, 0.0f, 1.0f, 0.0f};
        // The 32 vertices of 5 floats at 4 bytes each take 32 × 5 × 4 = 640 bytes. Quads start at
        // vertex 0 (full-screen NDC quad for the blur pass), 4 (button blur area), 8 (album bar),
        // 12 (expanded button), 16 (a button-sized quad centred on the origin, for the rotated
        // sector highlight), 20 (dot), 24 (dot blur area) and 28 (a unit quad scaled per toast).
        // Adding a quad means changing this size and the draw offsets together.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(vertices)).position(0);
        GLES20.glGenBuffers(1, buttonVbo, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buttonVbo[0]);
        // capacity() counts floats, so shifting left by 2 gives bytes: 160 floats become 640
        // bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() << 2, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glGenTextures(6, blurTextures, 0);
        for (int i = 0; i < 2; ++i) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Blur targets use 16-bit RGB 565 storage. Each element has a pair of textures that
            // act as source and destination of the two blur passes: 0–1 for the button, 2–3 for
            // the dot, 4–5 for the album bar.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, buttonBlurSize, buttonBlurSize, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
        }
        for (int i = 2; i < 4; ++i) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, dotBlurSize, dotBlurSize, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
        }
        for (int i = 4; i < 6; ++i) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, albumBarBlurWidth, albumBarBlurHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
        }
        // Framebuffer i renders into texture i, so both arrays must keep the same indices.
        GLES20.glGenFramebuffers(6, blurFramebuffers, 0);
        for (int i = 0; i < 6; ++i) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, blurTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        buffersCreated = true;
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Desk drawing runs with the depth test on and blending off, as at the start of
        // onDrawFrame. All three desks are then redrawn for the new size.
        for (int i = 0; i < 3; ++i) {
            Desktop.desks[i].draw();
        }
    }

    @Override
    public final void onEglEvent(final EglConfig eglConfig) {
        int state = 0;
        final Resources resources = surfaceView.getContext().getResources();
        swipeSpan = resources.getDimensionPixelSize(R.dimen.swipe_span);
        swipeUndetectZone = resources.getDimensionPixelSize(R.dimen.swipe_undetect_zone);
        glassButtonSize = resources.getDimensionPixelSize(R.dimen.glass_button_size);
        glassDotSize = resources.getDimensionPixelSize(R.dimen.glass_button_dot_size);
        buttonBlurPadding = resources.getDimensionPixelSize(R.dimen.glass_button_blur_padding);
        dotBlurPadding = resources.getDimensionPixelSize(R.dimen.glass_button_dot_blur_padding);
        buttonMargin = resources.getDimensionPixelSize(R.dimen.glass_button_margin);
        albumItemSize = resources.getDimensionPixelSize(R.dimen.album_item_size);
        // dotScale = 0.25 × ratio². A dot radius half the circle radius gives 0.25 × 0.25 =
        // 0.0625.
        final float radiusRatio = (float) resources.getDimensionPixelSize(R.dimen.glass_button_dot_radius)
                / resources.getDimensionPixelSize(R.dimen.glass_button_cir_radius);
        buttonScale = 0.25f;
        dotScale = radiusRatio * (0.25f * radiusRatio);
        smallFrameSize = resources.getDimensionPixelSize(R.dimen.photo_frame_small);
        largeFrameSize = resources.getDimensionPixelSize(R.dimen.photo_frame_large);
        flingOutPadding = resources.getDimensionPixelSize(R.dimen.fling_out_padding);
        maxToastWidth = resources.getDimensionPixelSize(R.dimen.max_toast_width);
        maxToastHeight = resources.getDimensionPixelSize(R.dimen.max_toast_height);
        toastView = new TextView(surfaceView.getContext());
        toastView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        toastView.setMaxWidth(maxToastWidth);
        toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        toastView.setTextColor(Color.WHITE);
        toastView.setSingleLine(false);
        toastView.setGravity(Gravity.TOP);
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = resources.getDrawable(R.drawable.toast_bg, null);
        }
        else {
            drawable = resources.getDrawable(R.drawable.toast_bg);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toastView.setBackground(drawable);
        }
        else {
            toastView.setBackgroundDrawable(drawable);
        }
        final int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        Log.i("glinfo", "Max texture size = " + maxTextureSize[0]);
        final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        boolean rgb8;
        // FXAA and 8-bit colour depend on either RGBA8 extension. Without one, 16-bit pixels are
        // assumed (bytesPerPixel 2).
        if (!extensions.contains("GL_OES_rgb8_rgba8") && !extensions.contains("GL_ARM_rgba8")) {
            rgb8 = false;
        }
        else {
            rgb8 = true;
        }
        hasRgb8Extension = rgb8;
        boolean rgb888;
        // Full 8-bit channels need both the extension and an EGL config of 8/8/8.
        if (rgb8 && eglConfig.redSize == 8 && eglConfig.greenSize == 8 && eglConfig.blueSize == 8) {
            rgb888 = true;
        }
        else {
            rgb888 = false;
        }
        useRgb888 = rgb888;
        if (rgb888) {
            bytesPerPixel = 4;
        }
        else {
            bytesPerPixel = 2;
        }
        if (hasRgb8Extension) {
            preFxaaShader = new ShaderProgram(resources, R.raw.pre_fxaa);
            fxaaShader = new ShaderProgram(resources, R.raw.fxaa);
            GLES20.glUniform1f(fxaaScaleUniform, 1.96321f);
            GLES20.glUniform4f(vec4Uniform, 0.03125f, 8.0f, 0.25f, -0.16667f);
        }
        else {
            preFxaaShader = null;
            fxaaShader = null;
        }
        blurShader = new ShaderProgram(resources, R.raw.gaussian_blur);
        GLES20.glUniform3f(blurWeightsUniform, 0.152781f, 0.267188f, 0.156422f);
        circleShader = new ShaderProgram(resources, R.raw.circle_shader);
        circleFadeShader = new ShaderProgram(resources, R.raw.circle_fade_shader);
        blendColorShader = new ShaderProgram(resources, R.raw.blend_color_shader);
        blendTexShader = new ShaderProgram(resources, R.raw.blend_tex_shader);
        passthroughShader = new ShaderProgram(resources, R.raw.passthrough);
        contentShader = new ShaderProgram(resources, R.raw.content_shader);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDepthMask(true);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClearDepthf(1.0f);
        GLES20.glDisable(GLES20.GL_DITHER);
        loadResourceTexture(buttonTextures, 0, resources, R.drawable.glass_button_dot);
        loadResourceTexture(buttonTextures, 1, resources, R.drawable.glass_button_bg);
        loadResourceTexture(buttonTextures, 2, resources, R.drawable.glass_button_sel);
        loadResourceTexture(buttonTextures, 3, resources, R.drawable.glass_button_copy_ic);
        loadResourceTexture(buttonTextures, 4, resources, R.drawable.glass_button_move_ic);
        loadResourceTexture(buttonTextures, 5, resources, R.drawable.glass_button_copy_cntr_ic);
        loadResourceTexture(buttonTextures, 6, resources, R.drawable.glass_button_move_cntr_ic);
        Desktop.loadDesks();
        TiledPhoto.initialize();
        Desktop.stopThread();
        deskSwitched = false;
        selectedPhoto = null;
        final MainActivity activity = ImPile.getMainActivity();
        activity.setTitleText(currentDesk.getTitle());
        albumBarVisible = activity.isAlbumsReady();
        albumBarFade = 1.0f;
        // With the album bar shown, the dot starts visible at full scale, and menuState and
        // buttonState start equal.
        if (albumBarVisible) {
            state = 1;
        }
        menuState = state;
        buttonState = state;
        switch (state) {
            case 0: {
                buttonScaleCurrent = 0.0f;
                break;
            }
            case 1: {
                buttonScaleCurrent = buttonScale;
                break;
            }
            default:
                break;
        }
        TouchHelper.helpers[1] = new TouchHelper(3, 30);
        TouchHelper.helpers[2] = new TouchHelper(4, 30);
        TouchHelper.helpers[3] = new TouchHelper(2, 30);
        TouchHelper.helpers[4] = new TouchHelper(1, 30);
    }

    /**
     * Renders the text into a bitmap through a TextView capped at maxToastWidth, uploads it as a
     * texture, and starts the pop-in. It issues GL calls, so the GL context must be current.
     */
    public final void showToast(final TimedText message) {
        final float barHeight = albumItemSize * pixelSize;
        final float screenHeight = surfaceHeight * pixelSize;
        if (!albumBarVisible && surfaceHeight <= surfaceWidth) {
            toastOffsetY = 0.0f;
        }
        else {
            // This reduces to −barHeight / 2, shifting the toast down by half the album bar
            // height. The offset is 0 when the bar is hidden on a landscape or square surface.
            toastOffsetY = (screenHeight - barHeight) * 0.5f + -0.5f * screenHeight;
        }
        toastDuration = message.getTime();
        toastView.setText(message.getText());
        toastView.measure(View.MeasureSpec.makeMeasureSpec(maxToastWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxToastHeight, View.MeasureSpec.AT_MOST));
        toastWidth = toastView.getMeasuredWidth();
        toastHeight = toastView.getMeasuredHeight();
        toastView.layout(0, 0, toastWidth, toastHeight);
        final Bitmap bitmap = Bitmap.createBitmap(toastWidth, toastHeight, Bitmap.Config.ARGB_8888);
        toastView.draw(new Canvas(bitmap));
        // The previous toast texture is freed before the new upload, so only one exists at a time.
        if (toastTexture[0] != 0) {
            GLES20.glDeleteTextures(1, toastTexture, 0);
            toastTexture[0] = 0;
        }
        GLES20.glGenTextures(1, toastTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toastTexture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Same alignment handling as in loadResourceTexture.
        if (bitmap.getRowBytes() % 4 != 0) {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        }
        else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        checkGlError("GLUtils.texImage2D - text texture load");
        bitmap.recycle();
        toastScale = 0.0f;
        toastAlpha = 1.0f;
        toastState = 1;
        toastAnimStart = SystemClock.elapsedRealtime();
        surfaceView.requestRender();
    }

    @Override
    public final void onPauseRender() {
        // Drops the selection with its overlay colour and frees any toast texture, so no toast
        // resumes afterwards.
        active = false;
        if (selectedPhoto != null) {
            selectedPhoto.setOverlay(0.0f, 0.0f, 0.0f, 0.0f);
        }
        selectedPhoto = null;
        toastState = 0;
        toastScale = 0.0f;
        toastAlpha = 1.0f;
        if (toastTexture[0] != 0) {
            GLES20.glDeleteTextures(1, toastTexture, 0);
            toastTexture[0] = 0;
        }
    }

    @Override
    public final void onDrawFrame() {
        frameTime = SystemClock.elapsedRealtime();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        contentShader.makeCurrent();
        currentDesk.transferPhotos();
        final boolean currentDirty = currentDesk.draw();
        final boolean leftDirty = currentDesk.getLeft().update();
        final boolean rightDirty = currentDesk.getRight().update();
        boolean deskAnimating;
        if (settling) {
            // Settling eases deskOffset from deskAnimFrom to 0. Decelerate with factor 1 is 1 − (1
            // − t)². Starting from 0.6 over 0.3 s, at 0.15 s t = 0.5 gives 0.75, so the offset is
            // 0.6 − 0.45 = 0.15.
            final float progress = (float) ((frameTime - deskAnimStart) / 1000.0) / deskAnimDuration;
            deskOffset = decelerateInterpolator.getInterpolation(progress) * -deskAnimFrom + deskAnimFrom;
            // Progress can pass 1 between frames, where the curve no longer lands exactly on 0, so
            // the offset is pinned.
            if (progress >= 1.0f) {
                deskOffset = 0.0f;
                settling = false;
                onDeskSettled();
            }
            deskAnimating = true;
        }
        else if (startingDrag) {
            // The drag start eases from the resting offset toward the finger's running
            // dragDistance with accelerate (t²), and that target keeps moving with the finger.
            // After 0.3 s the desk follows the finger directly.
            final float progress = (float) ((frameTime - deskAnimStart) / 1000.0) / deskAnimDuration;
            deskOffset = accelerateInterpolator.getInterpolation(progress) * (dragDistance - deskAnimFrom)
                    + deskAnimFrom;
            if (progress >= 1.0f) {
                deskOffset = dragDistance;
                startingDrag = false;
                dragging = true;
            }
            deskAnimating = true;
        }
        else {
            deskAnimating = false;
        }
        boolean albumBarAnimating;
        if (albumBarFading) {
            // The bar fades in over 0.3 s. albumBarFade becomes the second paramsUniform component
            // when the bar is drawn.
            if ((albumBarFade = (float) ((frameTime - albumBarFadeStart) * 0.001) / 0.3f) >= 1.0f) {
                albumBarFade = 1.0f;
                albumBarFading = false;
            }
            albumBarAnimating = true;
        }
        else {
            albumBarAnimating = false;
        }
        boolean buttonAnimating = true;
        // buttonAnim values: 1 grows the dot over 0.2 s, 2 shrinks it away over 0.2 s, 3 expands
        // to the full button over 0.1 s, and 4 collapses over 0.15 s; 0 is idle. Each interpolates
        // linearly from buttonScaleFrom, and only the end of a run changes buttonState or
        // menuState.
        switch (buttonAnim) {
            case 1: {
                final float progress = (float) ((frameTime - buttonAnimStart) * 0.001) / 0.2f;
                buttonScaleCurrent = (buttonScale - buttonScaleFrom) * progress + buttonScaleFrom;
                if (progress >= 1.0f) {
                    buttonAnim = 0;
                    buttonScaleCurrent = buttonScale;
                    menuState = 1;
                }
                break;
            }
            case 2: {
                final float progress = (float) ((frameTime - buttonAnimStart) * 0.001) / 0.2f;
                buttonScaleCurrent = (0.0f - buttonScaleFrom) * progress + buttonScaleFrom;
                if (progress >= 1.0f) {
                    buttonAnim = 0;
                    // Hiding the dot also completes any running mode-switch cross-fade.
                    buttonScaleCurrent = 0.0f;
                    buttonState = 0;
                    modeSwitchProgress = 1.0f;
                    modeSwitching = false;
                }
                break;
            }
            case 3: {
                final float progress = (float) ((frameTime - buttonAnimStart) * 0.001) / 0.1f;
                buttonScaleCurrent = (buttonScale - buttonScaleFrom) * progress + buttonScaleFrom;
                if (progress >= 1.0f) {
                    buttonAnim = 0;
                    buttonScaleCurrent = buttonScale;
                    menuState = 2;
                }
                break;
            }
            case 4: {
                final float progress = (float) ((frameTime - buttonAnimStart) * 0.001) / 0.15f;
                buttonScaleCurrent = (dotScale - buttonScaleFrom) * progress + buttonScaleFrom;
                if (progress >= 1.0f) {
                    buttonAnim = 0;
                    buttonScaleCurrent = buttonScale;
                    selectedSector = -1;
                    buttonState = 1;
                }
                break;
            }
            default:
                buttonAnimating = false;
                break;
        }
        if (modeSwitching) {
            // Mode-switch progress over 0.2 s drives the icon cross-fade. It also counts as button
            // animation, so frames keep coming.
            if ((modeSwitchProgress = (float) ((frameTime - modeSwitchStart) * 0.001) / 0.2f) >= 1.0f) {
                modeSwitchProgress = 1.0f;
                modeSwitching = false;
            }
            buttonAnimating = true;
        }
        final boolean buttonResizing = buttonAnim != 0;
        boolean toastAnimating;
        // toastState values: 0 means no toast, 1 popping in, 3 shown and waiting for its timeout,
        // and 2 fading out. The timeout is posted only once the pop-in finishes, so the display
        // time counts from full size.
        switch (toastState) {
            case 0:
            case 3:
                toastAnimating = false;
                break;
            case 1: {
                final float progress = (float) ((frameTime - toastAnimStart) * 0.001) / 0.2f;
                // OvershootInterpolator goes above 1 before settling, so the toast briefly draws
                // larger than its measured size.
                toastScale = overshootInterpolator.getInterpolation(progress);
                if (progress >= 1.0f) {
                    toastState = 3;
                    toastScale = 1.0f;
                    toastAlpha = 1.0f;
                    ImPile.mainHandler.postDelayed(new ToastTimeout(), toastDuration);
                }
                toastAnimating = true;
                break;
            }
            case 2: {
                final float progress = (float) ((frameTime - toastAnimStart) * 0.001) / 0.15f;
                // Fading out grows the toast from 1.0 to 1.15 while alpha falls from 1 to 0.
                toastScale = 0.15f * progress + 1.0f;
                toastAlpha = 1.0f - progress;
                if (progress >= 1.0f) {
                    toastState = 0;
                    toastScale = 0.0f;
                    toastAlpha = 1.0f;
                    if (toastTexture[0] != 0) {
                        GLES20.glDeleteTextures(1, toastTexture, 0);
                        toastTexture[0] = 0;
                    }
                    ImPile.showNextMessageOrIdle();
                }
                toastAnimating = true;
                break;
            }
            default:
                toastAnimating = true;
                break;
        }
        // The fade variant of the circle shader is used while the button resizes, the album bar
        // fades in, the mode icons cross-fade, or the toast scale is above 1. That last case
        // covers both the pop-in overshoot and the fade-out.
        final boolean useFadeShader = buttonResizing || albumBarFading || modeSwitching || toastScale > 1.0f;
        // slide is the desk offset as a fraction of deskWidth. The current desk keeps full size
        // until it is 45% of a desk width away and then shrinks toward 0.2. The neighbour starts
        // at 0.2 and reaches full size by halfway.
        final float slide = Math.abs(deskOffset) / Desktop.deskWidth;
        final float currentScale = GlUtils.mapRange(slide, 0.45f, 1.0f, 1.0f, 0.2f);
        final float neighbourScale = GlUtils.mapRange(slide, 0.0f, 0.5f, 0.2f, 1.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        final boolean buttonExpanded = buttonState == 2;
        final boolean dotShown = buttonState == 1;
        // All blur work is skipped when no glass element is visible.
        final boolean drawBlur = blurEnabled && (buttonExpanded || dotShown || albumBarVisible);
        if (drawBlur) {
            // First pass renders the desks into the blur targets, second pass blurs them
            blurShader.makeCurrent();
            // In the first pass, the desks are drawn through each region projection into the first
            // target of that element's pair. In the second pass, that target is blurred into the
            // second one, using the full-screen quad at vertex 0 with an identity matrix. The
            // expanded button and the dot exclude each other, and the album bar blur is
            // independent of both.
            GLES20.glUniform1i(blurPassUniform, 1);
            GLES20.glUniform2f(paramsUniform, 2.0f / surfaceWidth, 2.0f / surfaceHeight);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, Desktop.vboIds[0]);
            enableVertexAttribs();
            if (buttonExpanded) {
                GLES20.glViewport(0, 0, buttonBlurSize, buttonBlurSize);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebuffers[0]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawDesks(buttonBlurProjection, currentScale, neighbourScale);
            }
            else if (dotShown) {
                GLES20.glViewport(0, 0, dotBlurSize, dotBlurSize);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebuffers[2]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawDesks(dotBlurProjection, currentScale, neighbourScale);
            }
            if (albumBarVisible) {
                GLES20.glViewport(0, 0, albumBarBlurWidth, albumBarBlurHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebuffers[4]);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawDesks(albumBarBlurProjection, currentScale, neighbourScale);
            }
            disableVertexAttribs();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buttonVbo[0]);
            GLES20.glUniform1i(blurPassUniform, 0);
            GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, identityMatrix, 0);
            enableVertexAttribs();
            if (buttonExpanded) {
                GLES20.glViewport(0, 0, buttonBlurSize, buttonBlurSize);
                // The texel size of the source target, for example 1 / 50 for a 50-texel button
                // blur.
                GLES20.glUniform2f(paramsUniform, 1.0f / buttonBlurSize, 1.0f / buttonBlurSize);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebuffers[1]);
                GLES20.glClear(0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[0]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
            else if (dotShown) {
                GLES20.glViewport(0, 0, dotBlurSize, dotBlurSize);
                GLES20.glUniform2f(paramsUniform, 1.0f / dotBlurSize, 1.0f / dotBlurSize);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebuffers[3]);
                GLES20.glClear(0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[2]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
            if (albumBarVisible) {
                GLES20.glViewport(0, 0, albumBarBlurWidth, albumBarBlurHeight);
                GLES20.glUniform2f(paramsUniform, 1.0f / albumBarBlurWidth, 1.0f / albumBarBlurHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFramebuffers[5]);
                GLES20.glClear(0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[4]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
            disableVertexAttribs();
        }
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, Desktop.vboIds[0]);
        // The two FXAA passes run only while the picture is still: no touch, no dirty desk, and no
        // desk, button or toast animation, unless forceFxaa is set. fxaaShader is null when
        // neither RGBA8 extension is present.
        final boolean useFxaa = fxaaShader != null
                && (!touchDown && !currentDirty && !deskAnimating && !buttonAnimating && !toastAnimating || forceFxaa);
        final boolean drawOverlay = drawBlur || buttonState != 0 || toastState != 0;
        if (useFxaa) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            preFxaaShader.makeCurrent();
            enableVertexAttribs();
            drawDesks(viewProjMatrix, currentScale, neighbourScale);
            disableVertexAttribs();
            fxaaShader.makeCurrent();
            enableVertexAttribs();
            drawDesks(viewProjMatrix, currentScale, neighbourScale);
            disableVertexAttribs();
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
        else {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (drawOverlay) {
                passthroughShader.makeCurrent();
            }
            else {
                contentShader.makeCurrent();
            }
            enableVertexAttribs();
            drawDesks(viewProjMatrix, currentScale, neighbourScale);
            disableVertexAttribs();
        }
        if (drawOverlay) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buttonVbo[0]);
            (useFadeShader ? circleFadeShader : circleShader).makeCurrent();
            enableVertexAttribs();
            // Tracks whether blending is already on in this frame so later overlays do not enable
            // it again. Blending is switched off again at the start of the next frame.
            boolean blendEnabled = false;
            if (drawBlur) {
                if (buttonExpanded) {
                    GLES20.glUniform2f(paramsUniform, buttonScaleCurrent, 1.0f);
                    GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, viewProjMatrix, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[1]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
                }
                else if (dotShown) {
                    GLES20.glUniform2f(paramsUniform, buttonScaleCurrent, 1.0f);
                    GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, viewProjMatrix, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[3]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 24, 4);
                }
                if (albumBarVisible) {
                    if (albumBarFading) {
                        blendEnabled = true;
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glUniform2f(paramsUniform, 1.0f, albumBarFade);
                    }
                    else {
                        GLES20.glUniform2f(paramsUniform, 1.0f, 1.0f);
                    }
                    GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, viewProjMatrix, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextures[5]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
                }
            }
            if (buttonState != 0) {
                if (!blendEnabled) {
                    GLES20.glEnable(GLES20.GL_BLEND);
                }
                GLES20.glUniform2f(paramsUniform, buttonScaleCurrent, 1.0f);
                GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, viewProjMatrix, 0);
                if (buttonState == 1) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[0]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 20, 4);
                    if (showModeIcons) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[copyMode ? 5 : 6]);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 20, 4);
                    }
                }
                else if (buttonState == 2) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[1]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 12, 4);
                    if (!modeSwitching) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[copyMode ? 3 : 4]);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 12, 4);
                    }
                    else {
                        // Cross-fade between the old and the new mode icon
                        GLES20.glUniform2f(paramsUniform, buttonScaleCurrent,
                                GlUtils.mapRange(modeSwitchProgress, 0.0f, 0.5f, 1.0f, 0.0f));
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[copyMode ? 4 : 3]);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 12, 4);
                        GLES20.glUniform2f(paramsUniform, buttonScaleCurrent,
                                GlUtils.mapRange(modeSwitchProgress, 0.5f, 1.0f, 0.0f, 1.0f));
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[copyMode ? 3 : 4]);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 12, 4);
                        GLES20.glUniform2f(paramsUniform, buttonScaleCurrent, 1.0f);
                    }
                    // During an expand or collapse, the small centre icon fades as the scale moves
                    // from dotScale toward buttonScale.
                    if (buttonResizing && showModeIcons) {
                        GLES20.glUniform2f(paramsUniform, 1.0f,
                                GlUtils.mapRange(buttonScaleCurrent, dotScale, buttonScale, 1.0f, 0.0f));
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[copyMode ? 5 : 6]);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 20, 4);
                        GLES20.glUniform2f(paramsUniform, buttonScaleCurrent, 1.0f);
                    }
                }
                if (selectedSector != -1) {
                    GlUtils.setTranslationPoint(modelMatrix, buttonCenter);
                    // Six sectors of 60° each. The highlight is rotated about the button centre by
                    // −60° per sector, so sector 2 gives −120°. When selectedSector is −1, no
                    // highlight is drawn.
                    GlUtils.rotateZ(modelMatrix, selectedSector * -60.0f);
                    Matrix.multiplyMM(mvpMatrix, 0, viewProjMatrix, 0, modelMatrix, 0);
                    GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTextures[2]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 16, 4);
                }
            }
            if (toastState != 0) {
                if (!blendEnabled) {
                    GLES20.glEnable(GLES20.GL_BLEND);
                }
                GLES20.glUniform2f(paramsUniform, 1.0f, toastAlpha);
                final float toastGlWidth = toastWidth * pixelSize;
                final float scaledWidth = toastScale * toastGlWidth;
                final float toastGlHeight = toastHeight * pixelSize;
                final float scaledHeight = toastScale * toastGlHeight;
                // toastOffsetY applies only in landscape; in portrait the toast stays centred.
                final float offsetY = surfaceWidth > surfaceHeight ? toastOffsetY : 0.0f;
                GlUtils.setTranslationXY(modelMatrix, 0.0f, offsetY);
                GlUtils.scaleXY(modelMatrix, scaledWidth, scaledHeight);
                Matrix.multiplyMM(mvpMatrix, 0, viewProjMatrix, 0, modelMatrix, 0);
                GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toastTexture[0]);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 28, 4);
            }
            disableVertexAttribs();
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Frames are drawn on request only. Another frame is requested while anything is dirty or
        // animating, so a still scene stops redrawing.
        if (currentDirty || leftDirty || rightDirty || deskAnimating || albumBarAnimating || buttonAnimating
                || toastAnimating) {
            surfaceView.requestRender();
        }
    }

    @Override
    public final void onSurfaceDestroyed() {
        TiledPhoto.clearQueue();
        Desktop.pauseAll();
        // Forgets the toast texture name so that a later showToast does not delete it.
        toastTexture[0] = 0;
        // Clears each pool's busy flags while holding that array's lock, so entries marked in use
        // before the surface went away become free again.
        synchronized (SixFloatTask.busy) {
            for (int i = 0; i < SixFloatTask.busy.length; ++i) {
                SixFloatTask.busy[i] = 0;
            }
        }
        synchronized (FloatPairTask2.busy) {
            for (int i = 0; i < FloatPairTask2.busy.length; ++i) {
                FloatPairTask2.busy[i] = 0;
            }
        }
        synchronized (PooledFloatPairTask.inUse) {
            for (int i = 0; i < PooledFloatPairTask.inUse.length; ++i) {
                PooledFloatPairTask.inUse[i] = 0;
            }
        }
        synchronized (AltFloatPairTask.busy) {
            for (int i = 0; i < AltFloatPairTask.busy.length; ++i) {
                AltFloatPairTask.busy[i] = 0;
            }
        }
        synchronized (PooledFloatPairDTask.inUse) {
            for (int i = 0; i < PooledFloatPairDTask.inUse.length; ++i) {
                PooledFloatPairDTask.inUse[i] = 0;
            }
        }
        synchronized (PooledTargetTask.inUse) {
            for (int i = 0; i < PooledTargetTask.inUse.length; ++i) {
                PooledTargetTask.inUse[i] = 0;
            }
        }
        synchronized (PooledIntPairTask.inUse) {
            for (int i = 0; i < PooledIntPairTask.inUse.length; ++i) {
                PooledIntPairTask.inUse[i] = 0;
            }
        }
        synchronized (BitmapDrawTask.busy) {
            for (int i = 0; i < BitmapDrawTask.busy.length; ++i) {
                BitmapDrawTask.busy[i] = 0;
            }
        }
        synchronized (BitmapWithSetupTask.busy) {
            for (int i = 0; i < BitmapWithSetupTask.busy.length; ++i) {
                BitmapWithSetupTask.busy[i] = 0;
            }
        }
    }
}
