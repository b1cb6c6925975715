/*
 * Forwards each broadcast it receives to ArcIntentHelperService by readdressing that same intent
 * to the service class and starting it, so its action, data and extras reach the service
 * unchanged.
 */
package org.chromium.arc.intent_helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver that starts ArcIntentHelperService with the received intent.
 */
public class ServiceStartTrigger extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ArcIntentHelperServiceStartTrigger", "Starting the service for intent " + intent);
        intent.setClass(context, ArcIntentHelperService.class);
        context.startService(intent);
    }
}
