/*
 * NamedItem that holds a raw ArrayList and returns the same reference it was given.
 */
package org.lorratec.impile;

import java.util.ArrayList;

final class ItemList extends NamedItem {
    private final ArrayList items;

    public ItemList(ArrayList items) {
        super();
        this.items = items;
    }

    public final ArrayList getItems() { return items; }
}
