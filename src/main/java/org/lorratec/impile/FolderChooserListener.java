/*
 * Lets an activity or target fragment receive the chooser's selected folder.
 */
package org.lorratec.impile;

/**
 * Told the absolute path of the folder chosen in the FolderChooserFragment.
 */
public interface FolderChooserListener {
    void onFolderChosen(String path);
}
