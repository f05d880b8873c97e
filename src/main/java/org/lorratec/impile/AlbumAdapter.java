package org.lorratec.impile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every item on primary storage ahead of those on secondary storage. Both addPath and
 * updateItems insert in a way that keeps this split.
 */
final class AlbumAdapter extends RecyclerView.Adapter<PileAdapter> {

    private List items = new ArrayList();

    private MessageListener listener;

    private final int normalColor;
    private final int selectedColor;
    private final int pressedColor;
    private final int itemSize;

    /**
     * In pixels: 3 dp scales with density, e.g. 6.0 at density 2.0. It is also used as the corner
     * radius.
     */
    private final float borderWidth;

    /**
     * List indexes, or INVALID_POSITION when unset. An insert ahead of them must shift them.
     */
    private int selectedPosition = GridView.INVALID_POSITION;
    private int pressedPosition = GridView.INVALID_POSITION;

    public AlbumAdapter(Context context) {

        Resources resources = context.getResources();

        normalColor = ResourcesCompat.getColor(resources, R.color.albumItemNormal, null);
        selectedColor = ResourcesCompat.getColor(resources, R.color.albumItemSelected, null);
        pressedColor = ResourcesCompat.getColor(resources, R.color.albumItemPressed, null);

        itemSize = resources.getDimensionPixelSize(R.dimen.album_item_size);

        // Set the border width to 3 dp.

        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, resources.getDisplayMetrics());
    }

    /**
     * Matches by folderPath and returns the first hit or null. Folder paths must be unique
     * for entries to pair correctly.
     */
    private static SortablePhoto findMatch(List photos, SortablePhoto item) {

        for (int i = 0; i < photos.size(); i++) {

            SortablePhoto other = (SortablePhoto) photos.get(i);

            if (other.folderPath.equals(item.folderPath)) {

                return(other);
            }
        }

        return(null);
    }

    @Override
    public final PileAdapter onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();

        CountBadgeView badge = new CountBadgeView(context);

        badge.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));

        badge.setCardElevation(borderWidth);
        badge.setRadius(borderWidth);

        return(new PileAdapter(badge));
    }

    @Override
    public final void onBindViewHolder(PileAdapter holder, int position) {

        CountBadgeView view = (CountBadgeView) holder.itemView;

        SortablePhoto item = (SortablePhoto) items.get(position);

        if (item.thumbnail != null) {

            view.setIcon(item.thumbnail);

        } else {

            view.setIcon((Bitmap) null);
        }

        view.setShowIcon(item.secondaryStorage);
        view.setText(item.displayName);
        view.setCount(item.photoCount);

        // Set item color based on whether or not it is hilighted.

        if (position == pressedPosition) {

            // When a row is both pressed and selected, pressed wins.
            view.setCardBackgroundColor(pressedColor);

        } else if (position == selectedPosition) {

            view.setCardBackgroundColor(selectedColor);

        } else {

            view.setCardBackgroundColor(normalColor);
        }

        view.refresh();
    }

    @Override
    public final int getItemCount() {

        return(items.size());
    }

    public final int addPath(String path) {

        int destIdx = 0;

        File file = new File(path);

        SortablePhoto entry = new SortablePhoto();

        // folderPath is used for matching; displayName, only the folder's name, is shown as text.
        entry.folderPath = path;
        entry.name = GlUtils.hashKey(path);
        entry.displayName = file.getName();
        entry.secondaryStorage = !FileHelper.isPrimaryStorage(file);

        if (!entry.secondaryStorage) {

            // Items on primary storage are kept together ahead of the others.

            for (int i = items.size() - 1; i >= 0 ; i--) {

                SortablePhoto item = (SortablePhoto) items.get(i);

                if (!item.secondaryStorage) {

                    destIdx = i + 1;

                    break;
                }
            }

            // destIdx is the slot after the last item on primary storage, or 0 if there is none.
            // With [A, B, C] where only C is on secondary storage, the new item lands at 2 and C
            // moves to 3.
            items.add(destIdx, entry);

            // Indexes at or past the insertion point move by one so they stay on the same item.
            if (selectedPosition >= destIdx) {

                selectedPosition++;
            }

            if (pressedPosition >= destIdx) {

                pressedPosition++;
            }

        } else {

            // We can just tack these on at the end.

            items.add(entry);

            destIdx = items.size() - 1;
        }

        notifyItemInserted(destIdx);

        return(destIdx);
    }

    public final SortablePhoto getItem(int i) {

        return(i >= 0 && i < items.size() ? (SortablePhoto) items.get(i) : null);
    }

    public final void setListener(MessageListener value) {

        listener = value;
    }

    /**
     * Pairs current items with photos by folder path. Selected and pressed rows are saved as paths
     * before removals and inserts change indexes, then restored by path. A vanished path leaves
     * them at INVALID_POSITION.
     */
    public final void updateItems(List photos, boolean removeMissing) {

        String selectedPath = null;
        String pressedPath  = null;

        if (selectedPosition != GridView.INVALID_POSITION) {

            selectedPath = ((SortablePhoto) items.get(selectedPosition)).folderPath;
            selectedPosition = GridView.INVALID_POSITION;
        }

        if (pressedPosition != GridView.INVALID_POSITION) {

            pressedPath = ((SortablePhoto) items.get(pressedPosition)).folderPath;
            pressedPosition = GridView.INVALID_POSITION;
        }

        int count = items.size();

        for (int i = 0; i < count; i++) {

            SortablePhoto dest = (SortablePhoto) items.get(i);

            SortablePhoto update = findMatch(photos, dest);

            if (update == null) {

                // An unmatched entry is kept, with photoCount reset to 0, only when removeMissing is
                // false and its path is still readable. Otherwise it is removed and its path
                // reported.
                if (!removeMissing && FileHelper.canReadPath(dest.folderPath)) {

                    dest.photoCount = 0;

                    notifyItemChanged(i);

                } else {

                    items.remove(i);

                    notifyItemRemoved(i);

                    count--;

                    // Stepping back stops the element that slid into slot i from being skipped.
                    i--;

                    if (listener != null) {

                        listener.onMessage(dest.folderPath);
                    }
                }

            } else {

                // Look for updates in mutable attributes.

                boolean changed = !GlUtils.equalsNullable(dest.name, update.name);

                if (changed) {

                    dest.name = update.name;
                    dest.displayName = update.displayName;

                    changed = true;
                }

                if (dest.photoCount != update.photoCount) {

                    dest.photoCount = update.photoCount;

                    MainActivity activity = ImPile.getMainActivity();

                    if (activity != null) {

                        activity.reloadSource(update.folderPath);
                    }

                    changed = true;
                }

                // A null thumbnail in the update never clears the existing one.
                if (update.thumbnail != null) {

                    dest.thumbnail = update.thumbnail;

                    changed = true;
                }

                if (changed) {

                    notifyItemChanged(i);
                }
            }
        }

        for (int i = 0; i < photos.size(); i++) {

            SortablePhoto item = (SortablePhoto) photos.get(i);

            SortablePhoto match = findMatch(items, item);

            if (match == null) {

                // Same placement rule as addPath. No index shifting is needed, since selection is
                // restored by path below.
                int targetIdx = 0;

                if (!item.secondaryStorage) {

                    for (int j = items.size() - 1; j >= 0; j--) {

                        SortablePhoto old = (SortablePhoto) items.get(j);

                        if (!old.secondaryStorage) {

                            targetIdx = j + 1;

                            break;
                        }
                    }

                    items.add(targetIdx, item);

                } else {

                    items.add(item);

                    targetIdx = items.size() - 1;
                }

                notifyItemInserted(targetIdx);
            }
        }

        if (selectedPath != null) {

            for (int i = 0; i < items.size(); i++) {

                String dest = ((SortablePhoto) items.get(i)).folderPath;

                if (selectedPath.equals(dest)) {

                    selectedPosition = i;

                    break;
                }
            }
        }

        if (pressedPath != null) {

            for (int i = 0; i < items.size(); i++) {

                String dest = ((SortablePhoto) items.get(i)).folderPath;

                if (pressedPath.equals(dest)) {

                    pressedPosition = i;

                    break;
                }
            }
        }
    }

    public final void clearPressed() {

        int old = pressedPosition;

        pressedPosition = GridView.INVALID_POSITION;

        notifyItemChanged(old);
    }

    public final int indexOfPath(String path) {

        // Compares against the full-path title. A null path or no match gives INVALID_POSITION.
        if (path != null) {

            for (int i = 0; i < items.size(); i++) {

                String item = ((SortablePhoto) items.get(i)).folderPath;

                if (path.equals(item)) {

                    return(i);
                }
            }
        }

        return(GridView.INVALID_POSITION);
    }

    /**
     * Returns the item even when it is already selected, or null for INVALID_POSITION. Any other
     * position must be within items.
     */
    public final SortablePhoto setSelected(int position) {

        SortablePhoto item = null;

        if (position != selectedPosition) {

            int old = selectedPosition;

            selectedPosition = position;

            if (old != GridView.INVALID_POSITION) {

                notifyItemChanged(old);
            }

            if (position != GridView.INVALID_POSITION) {

                notifyItemChanged(position);

                item = (SortablePhoto) items.get(position);
            }

        } else if (position != GridView.INVALID_POSITION) {

            item = (SortablePhoto) items.get(position);
        }

        return(item);
    }

    public final void setPressed(int position) {

        int old = pressedPosition;

        pressedPosition = position;

        if (old != GridView.INVALID_POSITION) {

            notifyItemChanged(old);
        }

        notifyItemChanged(position);
    }
}
