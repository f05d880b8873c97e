/*
 * Item touch events from RecyclerTouchListener, each by adapter position except release.
 */
package org.lorratec.impile;

interface TouchCallback {

    void onItemPressed(int position);
    void onItemClick(int position);
    void onItemLongClick(int position);
    void onTouchReleased();
}
