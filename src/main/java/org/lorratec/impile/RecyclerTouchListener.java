/*
 * Turns touches on a RecyclerView into TouchCallback events. A press at once reports the adapter
 * position under the finger, and release or cancel reports the end of the touch. A GestureDetector
 * fed every event reports taps and long presses through GestureListener, which reads position and
 * recyclerView from this object.
 */
package org.lorratec.impile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;

    TouchCallback listener;
    RecyclerView recyclerView;
    int position;

    public RecyclerTouchListener(Context context, TouchCallback callback) {

        listener = callback;

        gestureDetector = new GestureDetector(context, new GestureListener(this));
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        switch (e.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {

                position = rv.getChildAdapterPosition(rv.findChildViewUnder(e.getX(), e.getY()));

                listener.onItemPressed(position);

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                listener.onTouchReleased();

                break;
            }
        }

        // Set before the detector runs, so a tap completed on this event can already play its
        // sound through this view.
        recyclerView = rv;

        return(gestureDetector.onTouchEvent(e));
    }

    @Override public final void onTouchEvent(RecyclerView rv, MotionEvent e) { }

    @Override public final void onRequestDisallowInterceptTouchEvent(boolean disallow) { }
}
