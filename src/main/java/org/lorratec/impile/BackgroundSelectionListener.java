/*
 * Lets BackgroundAdapter read the highlighted index and report clicked ones.
 */
package org.lorratec.impile;

public interface BackgroundSelectionListener {
    int getSelectedIndex();

    void onItemSelected(int index);
}
