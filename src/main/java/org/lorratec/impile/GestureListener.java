/*
 * Acts on gestures detected for RecyclerTouchListener. A single tap plays the click sound and
 * reports a click, and a long press reports a long click, both for the item found at the preceding
 * ACTION_DOWN.
 */
package org.lorratec.impile;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private RecyclerTouchListener owner;

    GestureListener(RecyclerTouchListener parent) {

        owner = parent;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {

        owner.recyclerView.playSoundEffect(SoundEffectConstants.CLICK);

        owner.listener.onItemClick(owner.position);

        return(true);
    }

    @Override
    public final void onLongPress(MotionEvent e) {

        owner.listener.onItemLongClick(owner.position);
    }
}
