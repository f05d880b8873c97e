package org.lorratec.impile;

/**
 * Callbacks for close, drag and open. Drag receives two floats; drag and open return a boolean.
 */
public interface PanelListener {

    void onPanelClosed();

    boolean onPanelDrag(float f, float f1);

    boolean onPanelOpened();
}
