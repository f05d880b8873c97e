/*
 * NamedItem subtype adding no state beyond the inherited value and name.
 */
package org.lorratec.impile;

final class FileEntry extends NamedItem {
    FileEntry(Desktop desktop) {
        super();
    }
}
