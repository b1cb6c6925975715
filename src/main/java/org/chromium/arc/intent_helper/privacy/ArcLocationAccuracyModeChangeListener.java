/*
 * Watches the partner setting network_location_opt_in with a ContentObserver that the constructor
 * registers, and forwards its value as setting ID 4 through the inherited onSettingChange. The
 * value is read fresh on each change notification. The observer stays registered until close()
 * unregisters it, so the owner must call close to stop the callbacks.
 */
package org.chromium.arc.intent_helper.privacy;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.google.android.gsf.GoogleSettingsContract.Partner;

import org.chromium.arc.intent_helper.ArcIntentHelperService;

/**
 * Listener for ARC Privacy Hub - location accuracy mode changes.
 */
public class ArcLocationAccuracyModeChangeListener extends ArcPrivacyHubSettingsReceiver
        implements AutoCloseable {
    final ContentObserver mObserver;
    final ContentResolver mContentResolver;

    public ArcLocationAccuracyModeChangeListener(final ContentResolver contentResolver,
            final ArcIntentHelperService arcIntentHelperService, final Handler handler) {
        super(arcIntentHelperService);
        mContentResolver = contentResolver;
        mObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                Log.i("ArcLocationAccuracyModeChangeListener",
                        "Received location accuracy mode change.");
                // Notifications flagged as self changes are skipped; only the other notifications
                // are forwarded.
                if (selfChange) {
                    return;
                }
                onLocationModeChanged();
            }
        };
        mContentResolver.registerContentObserver(
                Partner.getUriFor("network_location_opt_in"), false,
                mObserver);
    }

    private void onLocationModeChanged() {
        // A missing setting returns the default -1, so only a stored 1 counts as enabled; 0, -1 or
        // any other value is reported as disabled.
        final boolean enabled = (Partner.getInt(
                mContentResolver, "network_location_opt_in", -1) == 1);
        Log.d("ArcLocationAccuracyModeChangeListener",
                "Location accuracy enabled is: " + enabled);
        // Setting ID 4: location accuracy.
        onSettingChange(4, enabled);
    }

    @Override
    public void close() throws Exception {
        mContentResolver.unregisterContentObserver(mObserver);
    }
}
