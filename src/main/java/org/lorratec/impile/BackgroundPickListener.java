/*
 * Receives the absolute preview index chosen in DeskBackgroundDialog.
 */
package org.lorratec.impile;

public interface BackgroundPickListener {
    void onBackgroundSelected(int i);
}
