package org.lorratec.impile;

import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes pressedColor to card.setCardBackgroundColor on down and normalColor on up or cancel. It
 * returns false so the view still receives the event.
 */
final class CardTouchListener implements View.OnTouchListener {
    private int pressedColor, normalColor;

    CardTouchListener(MainActivity activity, int pressedColor, int normalColor) {
        this.pressedColor = pressedColor;
        this.normalColor = normalColor;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        CardView card = (CardView) v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                card.setCardBackgroundColor(pressedColor);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                card.setCardBackgroundColor(normalColor);
                break;
        }
        return false;
    }
}
