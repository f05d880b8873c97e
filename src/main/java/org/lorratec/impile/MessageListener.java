/*
 * Single-method callback that receives one String message.
 */
package org.lorratec.impile;

public interface MessageListener {
    void onMessage(String message);
}
