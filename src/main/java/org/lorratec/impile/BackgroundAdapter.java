/*
 * Fills a grid with desk background previews, one cell for each entry of ImPile.previewPaths after
 * the first four. Each cell is a CardView whose ImageView shows the bitmap decoded from that asset
 * path. A click is routed through BackgroundClickListener to the BackgroundSelectionListener,
 * carrying the absolute preview index. The card color marks the cell whose absolute index equals
 * the listener's getSelectedIndex.
 */
package org.lorratec.impile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public final class BackgroundAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Package-visible so BackgroundClickListener can report clicks through it.
     */
    BackgroundSelectionListener listener;

    private final int normalColor;
    private final int selectedColor;

    public BackgroundAdapter(Context context, BackgroundSelectionListener listener) {
        this.context = context;
        this.listener = listener;

        // get the layout inflater
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources r = this.context.getResources();
        normalColor = ResourcesCompat.getColor(r, R.color.albumItemNormal, null);
        selectedColor = ResourcesCompat.getColor(r, R.color.albumItemSelected, null);
    }

    @Override
    public int getCount() {
        // the first four textures are not offered
        return ImPile.previewPaths.length - 4;
    }

    @Override
    public Object getItem(int position) {
        // The grid never needs an item object or stable id here, so these return fixed values.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Maps the grid position to the absolute preview index; position 0 shows preview 4.
        final int index = position + 4;
        CardView cv;

        if (convertView == null) {
            // use the inflater to create a layout view
            cv = (CardView) inflater.inflate(R.layout.bg_selector_item, null);
        } else {
            cv = (CardView) convertView;
        }

        ImageView iv = (ImageView) cv.findViewById(R.id.bg_selector_iv);
        // A fresh listener is attached on every bind, so a recycled cell always reports its
        // current index.
        iv.setOnClickListener(new BackgroundClickListener(this, index));

        // Both sides are absolute indices, so with texIdx 5 the highlighted cell is grid position
        // 1.
        if (index == listener.getSelectedIndex()) {
            cv.setCardBackgroundColor(selectedColor);
        } else {
            cv.setCardBackgroundColor(normalColor);
        }

        // set the image
        InputStream ims = null;
        // The asset is opened and decoded on every getView call, with no caching; on an
        // IOException the trace is printed and the image is left as it was.
        try {
            // get input stream
            ims = this.context.getAssets().open(ImPile.previewPaths[index]);
            // decode the image
            final Bitmap bm = BitmapFactory.decodeStream(ims);
            iv.setImageBitmap(bm);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // ims stays null when open threw, so only a stream that was actually opened gets
            // closed.
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cv;
    }

}
