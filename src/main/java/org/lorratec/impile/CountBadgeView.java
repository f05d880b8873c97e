/*
 * Draws an album card: a cover bitmap, or a white fill when none is set, with an optional caption
 * that fades out near the bottom, an optional fixed icon at the lower left and a right-aligned
 * count. Caption text is laid out once into an offscreen buffer, which onSizeChanged sizes to the
 * content area; a composed shader then paints that buffer through a vertical fade in onDraw. The
 * setters only record changes and raise a dirty flag, so refresh() must be called afterwards, and
 * several setter calls cost a single redraw.
 */
package org.lorratec.impile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

final class CountBadgeView extends CardView {

    private final Paint bitmapPaint, gradientPaint, backgroundPaint;
    private final Rect bounds;
    private String countText = "0";
    private String text;
    /**
     * buffer holds the pre-rendered caption; it is recreated whenever the content size changes.
     */
    private Bitmap icon, buffer;
    private Canvas bufferCanvas;

    private int padding, paddingTop;
    private int count, fadeHeight;

    private DisplayMetrics metrics;

    private boolean showIcon;
    private int iconWidth, iconHeight;
    private Drawable iconDrawable;

    private TextPaint textPaint, countPaint;
    /**
     * dirty collects setter changes until refresh() invalidates; hasText says whether buffer
     * currently holds a caption worth drawing.
     */
    private boolean hasText, dirty = false;
    private final Rect textBounds = new Rect();
    private int textPadding;
    /**
     * Baseline point for the count, recomputed by updateCountBounds from bounds.
     */
    private int textX, textY;

    public CountBadgeView(Context context) {
        super(context);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        gradientPaint = new Paint();
        backgroundPaint = new Paint();
        bounds = new Rect();

        Resources res = getResources();
        int cardPadding = dpToPx(4f);
        setContentPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        setUseCompatPadding(true);
        setPreventCornerOverlap(true);

        iconDrawable = res.getDrawable(R.drawable.sd);
        iconWidth = iconDrawable.getIntrinsicWidth();
        iconHeight = iconDrawable.getIntrinsicHeight();
        backgroundPaint.setColor(Color.WHITE);

        padding = dpToPx(3f);
        paddingTop = dpToPx(2f);
        fadeHeight = dpToPx(8f);
        textPadding = dpToPx(4f);

        if (metrics == null) metrics = getResources().getDisplayMetrics();
        // Text size is 14 sp rounded to whole pixels; for example, scaledDensity 2.0 gives 28 px.
        float size = Math.round(14f * metrics.scaledDensity);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(size);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setShadowLayer(dpToPxFloat(3f), dpToPxFloat(0.2f), dpToPxFloat(0.4f), Color.BLACK);
        // setLayerType is called twice; the later call, with countPaint, is the layer paint that
        // stays in effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);

        countPaint = new TextPaint();
        countPaint.setAntiAlias(true);
        countPaint.setTextSize(size);
        countPaint.setColor(Color.WHITE);
        countPaint.setTypeface(Typeface.DEFAULT_BOLD);
        countPaint.setStyle(Paint.Style.FILL);
        countPaint.setShadowLayer(dpToPxFloat(3f), dpToPxFloat(0.2f), dpToPxFloat(0.4f), Color.BLACK);
        // Right alignment makes textX the right edge of the count, so longer counts grow leftward.
        countPaint.setTextAlign(Paint.Align.RIGHT);
        setLayerType(View.LAYER_TYPE_SOFTWARE, countPaint);
    }

    /**
     * Rounds to whole pixels; for example, 3 dp at density 2.75 gives 8.25, which becomes 8.
     */
    private int dpToPx(float dp) {
        if (metrics == null) metrics = getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /**
     * Same conversion without rounding, for the shadow radius and offsets, which accept fractions.
     */
    private float dpToPxFloat(float dp) {
        if (metrics == null) metrics = getResources().getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * Wraps the caption to the content width minus the padding on both sides; for example, 200 px
     * with 6 px padding wraps at 188. With no text, or before any size is known, it only clears
     * hasText. Otherwise buffer must already exist, which onSizeChanged ensures before it calls
     * this.
     */
    private void updateTextLayout() {
        if (text == null || text.isEmpty() || bounds.width() <= 0) {
            hasText = false;
        } else {
            final int width = bounds.width() - (padding << 1);
            // Erasing first keeps an old caption from showing through the new one.
            buffer.eraseColor(Color.TRANSPARENT);
            // A 0.75 spacing multiplier packs lines tighter than the font's default spacing.
            StaticLayout layout = new StaticLayout(text, textPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, 0.75f, 0f, false);
            // The layout is drawn twice onto the buffer.
            layout.draw(bufferCanvas);
            layout.draw(bufferCanvas);
            hasText = true;
        }
    }

    /**
     * Places the count baseline at the lower right: for example, bounds.bottom 300, a
     * textBounds.bottom of 0 for plain digits and textPadding 8 give textY 292. Before the first
     * layout the old position is kept.
     */
    private void updateCountBounds() {
        if (bounds.width() > 0) {
            countPaint.getTextBounds(countText, 0, countText.length(), textBounds);
            textX = bounds.right - padding;
            textY = bounds.bottom + textBounds.bottom - textPadding;
        }
    }

    @Override
    public final void setCardBackgroundColor(int color) {
        // Re-setting the current color does not mark a redraw.
        if (color != getCardBackgroundColor().getDefaultColor()) {
            super.setCardBackgroundColor(color);
            dirty = true;
        }
    }

    public final void setIcon(Bitmap icon) {
        // Reference comparison: a different Bitmap object with the same pixels still counts as a
        // change.
        if (this.icon != icon) {
            this.icon = icon;
            dirty = true;
        }
    }

    public final void setText(String text) {
        // Null-aware comparison; a changed caption is laid out into the buffer at once, not at
        // draw time.
        if (!GlUtils.equalsNullable(this.text, text)) {
            this.text = text;
            updateTextLayout();
            dirty = true;
        }
    }

    public final void setCount(int count) {
        if (this.count != count) {
            this.count = count;
            // The initial count of 0 matches the initial countText, so setting 0 first does
            // nothing.
            countText = Integer.toString(this.count);
            updateCountBounds();
            dirty = true;
        }
    }

    public final void setShowIcon(boolean show) {
        if (showIcon != show) {
            showIcon = show;
            dirty = true;
        }
    }

    /**
     * Setters alone never cause a redraw; this invalidates once for everything changed since the
     * last refresh.
     */
    public final void refresh() {
        if (dirty) {
            invalidate();
            dirty = false;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Draw order gives the layering: the cover or white fill, then the faded caption, then the
        // icon, with the count on top.
        super.onDraw(canvas);
        if (icon != null) {
            canvas.drawBitmap(icon, null, bounds, bitmapPaint);
        } else {
            canvas.drawRect(bounds, backgroundPaint);
        }
        if (hasText) {
            // SRC_IN keeps caption pixels only where the fade gradient is opaque, so the text
            // fades out over the last fadeHeight pixels of the buffer.
            canvas.drawRect(bounds, gradientPaint);
        }
        if (showIcon) iconDrawable.draw(canvas);
        canvas.drawText(countText, textX, textY, countPaint);
        canvas.drawText(countText, textX, textY, countPaint);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size-dependent value is rebuilt here: the content bounds inside the card padding,
        // the icon position, the buffer and the shader.
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.set(getPaddingLeft(), getPaddingTop(),
                w - getPaddingRight(), h - getPaddingBottom());

        // The icon keeps its intrinsic size and sits in the lower-left corner of bounds.
        iconDrawable.setBounds(bounds.left, bounds.bottom - iconHeight,
                bounds.left + iconWidth, bounds.bottom);

        int newWidth = bounds.width();
        // The buffer leaves out a strip as tall as the icon, so the caption ends above the icon
        // row; for example, 300 px of content with a 48 px icon gives a 252 px buffer.
        int newHeight = bounds.height() - iconHeight;

        // Creates the layer bitmap/canvas
        if (buffer != null &&
                (buffer.getWidth() != newWidth ||
                        buffer.getHeight() != newHeight)) {
            // A buffer of a different size is recycled and rebuilt; one of the same size is
            // reused.
            buffer.recycle();
            buffer = null;
            bufferCanvas = null;
        }
        if (buffer == null) {
            buffer = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            // This translation persists, so layouts drawn at the origin land inside the padding.
            bufferCanvas.translate(padding, paddingTop);
        }

        // Both layouts depend on the new bounds.
        updateTextLayout();
        updateCountBounds();

        // Create the bitmap/gradient shader.
        Shader fadeShader = new LinearGradient(0, newHeight - fadeHeight, 0, newHeight,
                Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        Shader bufferShader = new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // Combine both into a compound shader for the paint.
        Matrix shaderMatrix = new Matrix();
        // One shared translation lines both shaders up with the bounds rectangle drawn in onDraw.
        shaderMatrix.setTranslate(bounds.left, bounds.top);
        fadeShader.setLocalMatrix(shaderMatrix);
        bufferShader.setLocalMatrix(shaderMatrix);
        gradientPaint.setShader(new ComposeShader(fadeShader, bufferShader, PorterDuff.Mode.SRC_IN));
    }
}
