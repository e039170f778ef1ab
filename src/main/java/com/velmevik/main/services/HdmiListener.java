/*
 * Receives HDMI plug broadcasts and turns them into HdmiEventPolicy events. On a disconnect it
 * logs the event and sends a local "onStopPlayer" broadcast through the application context's
 * LocalBroadcastManager.
 */
package com.velmevik.main.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;

public class HdmiListener extends BroadcastReceiver {

    private static String HDMIINTENT = "android.intent.action.HDMI_PLUGGED";

    public HdmiListener() {}

    @Override
    public void onReceive(Context ctxt, Intent receivedIt) {

        // The policy ignores the playing flag, so passing true here has no effect on the outcome.
        HdmiEventPolicy.Action action = HdmiEventPolicy.action(event(receivedIt), true);
        if (action == HdmiEventPolicy.Action.STOP_PLAYER) {
            L.log("APLayer", "HDMI unpluggined", "Play", 1);
            Intent intent = new Intent("onStopPlayer");
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    private HdmiEventPolicy.Event event(Intent receivedIt) {
        String action = receivedIt.getAction();
        if (!HDMIINTENT.equals(action)) return HdmiEventPolicy.Event.OTHER;
        // A missing state extra defaults to false, so a plug intent without it counts as a
        // disconnect.
        if (receivedIt.getBooleanExtra("state", false)) return HdmiEventPolicy.Event.SOURCE_CONNECTED;
        return HdmiEventPolicy.Event.SOURCE_DISCONNECTED;
    }
}
