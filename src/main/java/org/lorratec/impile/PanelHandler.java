/*
 * Dispatches handler messages by their what code. Code 2 makes TouchDispatcher run its long-press
 * dispatch for the stored owner, and codes 1 and 3 are accepted without action.
 */
package org.lorratec.impile;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
final class PanelHandler extends Handler {

    private TouchDispatcher owner;

    PanelHandler(TouchDispatcher owner) {

        this.owner = owner;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {

            // Show press (1) and tap (3) have no callback here.
            case 1:
                break;
            case 2:

                TouchDispatcher.dispatchLongPress(owner);
                break;

            case 3:

                break;

            default:
                // Any code other than 1, 2 or 3 throws, so a new message code needs its own case.
                throw new RuntimeException("Unknown message " + msg);

        }
    }
}
