/*
 * Exposes two state checks on a gesture target: enabled and open.
 */
package org.lorratec.impile;

public interface GestureTarget {

    boolean isEnabled();

    boolean isOpen();
}
