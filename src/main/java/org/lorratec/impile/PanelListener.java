/*
 * Callbacks for a long press, a fling with its two velocities, and a single tap.
 */
package org.lorratec.impile;

public interface PanelListener {

    void onLongPress();

    boolean onFling(float velocityX, float velocityY);

    boolean onSingleTap();
}
