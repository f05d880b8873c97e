/*
 * Flags for pending scroll, select, remove and refresh; each starts false.
 */
package org.lorratec.impile;

final class PendingActions extends NamedItem {
    boolean pendingScroll = false;
    boolean pendingSelect = false;
    boolean pendingRemove = false;
    boolean pendingRefresh = false;
}
