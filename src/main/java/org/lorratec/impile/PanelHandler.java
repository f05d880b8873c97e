package org.lorratec.impile;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

/**
 * Holds its owner directly, so the owner stays reachable while messages for this handler are
 * queued.
 */
@SuppressLint("HandlerLeak")
final class PanelHandler extends Handler {

    private TouchDispatcher owner;

    PanelHandler(TouchDispatcher owner1) {

        owner = owner1;
    }

    public final void handleMessage(Message msg) {
        PanelListener panelListener;
        MotionEvent motionEvent;
        switch (msg.what) {

            case 1:

                 panelListener = owner.panelListener;
                 motionEvent = owner.motionEvent;
                break;
            case 2:

                TouchDispatcher.access$200(owner);
                break;

            case 3:

                // Acts only while a gesture target exists and its gesture is not done.
                if(owner.gestureTarget != null && !owner.gestureDone){

                     GestureTarget gestureTarget = owner.gestureTarget;
                     motionEvent = owner.motionEvent;
                }
                break;

            default:
                // Any what value outside 1 to 3 throws.
                throw new RuntimeException("Unknown message " + msg);

        }
    }
}
