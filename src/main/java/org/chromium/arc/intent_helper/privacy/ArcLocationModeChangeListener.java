/*
 * Reports the device's overall location on/off state to the host. The constructor registers a
 * broadcast receiver for LocationManager.MODE_CHANGED_ACTION, and each broadcast forwards the
 * state as setting ID 3. syncLocation pushes the same value on demand as setting ID 2. Both paths
 * read LocationManager.isLocationEnabled at call time. The receiver is kept in the inherited
 * mReceiver, so getReceiver can return it.
 */
package org.chromium.arc.intent_helper.privacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.util.Log;

import org.chromium.arc.intent_helper.ArcIntentHelperService;

/**
 * Listener for ARC Privacy Hub - location mode changes.
 */
public class ArcLocationModeChangeListener extends ArcPrivacyHubSettingsReceiver {
    private static final IntentFilter INTENT_FILTER_LOCATION_MODE_CHANGED;
    private final LocationManager mLocationManager;

    static {
        INTENT_FILTER_LOCATION_MODE_CHANGED = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
    }

    public ArcLocationModeChangeListener(
            final Context context, final ArcIntentHelperService arcIntentHelperService) {
        super(arcIntentHelperService);
        // The receiver is stored in the base-class field so the owner can get it back through
        // getReceiver.
        mReceiver = new ArcLocationBroadcastReceiver();
        context.registerReceiver(mReceiver, INTENT_FILTER_LOCATION_MODE_CHANGED);
        mLocationManager = context.getSystemService(LocationManager.class);
    }

    void onLocationModeChanged() {
        // Setting ID 3: location.
        onSettingChange(3, mLocationManager.isLocationEnabled());
    }

    /**
     * This forces a location sync between ARC and the host.
     */
    public void syncLocation() {
        // Setting ID 2: location sync to ARC.
        onSettingChange(2, mLocationManager.isLocationEnabled());
    }

    class ArcLocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("ArcLocationModeChangeListener", "Received location mode change.");
            // The intent's contents are not read; onLocationModeChanged queries the current state
            // again.
            onLocationModeChanged();
        }
    }
}
