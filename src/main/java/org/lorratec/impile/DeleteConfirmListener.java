/*
 * Receives the photo and whether the user confirmed deleting it.
 */
package org.lorratec.impile;

public interface DeleteConfirmListener {
    void onDeleteResult(PhotoDescriptor photo, boolean confirm);
}
