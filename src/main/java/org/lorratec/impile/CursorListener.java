/*
 * Callback run on the main looper after a batched content change.
 */
package org.lorratec.impile;

public interface CursorListener {
    @SuppressWarnings("unused")
    void onChanged();
}
