package org.lorratec.impile;

import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes pressedElevation to card.setCardBackgroundColor on down and restElevation on up or cancel. It returns false so
 * the view still receives the event.
 */
final class CardTouchListener implements View.OnTouchListener {
    private int pressedElevation, restElevation;

    CardTouchListener(MainActivity activity, int pressedElevation, int restElevation) {
        this.pressedElevation = pressedElevation;
        this.restElevation = restElevation;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        CardView card = (CardView) v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                card.setCardBackgroundColor(pressedElevation);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                card.setCardBackgroundColor(restElevation);
                break;
        }
        return false;
    }
}
