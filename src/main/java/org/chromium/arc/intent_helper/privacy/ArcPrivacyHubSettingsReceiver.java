/*
 * Common base for the privacy-hub listeners. Subclasses report a numbered setting and its boolean
 * state through onSettingChange. That call forwards the change to ArcIntentHelperService only
 * while the Chrome privacy-hub boot property is true; otherwise the change is dropped without a
 * log entry.
 */
package org.chromium.arc.intent_helper.privacy;

import android.content.BroadcastReceiver;
import android.os.SystemProperties;
import android.util.Log;

import org.chromium.arc.intent_helper.ArcIntentHelperService;

public abstract class ArcPrivacyHubSettingsReceiver {
    BroadcastReceiver mReceiver;
    final ArcIntentHelperService mArcIntentHelperService;

    public BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    ArcPrivacyHubSettingsReceiver(final ArcIntentHelperService arcIntentHelperService) {
        mArcIntentHelperService = arcIntentHelperService;
    }

    public static boolean isPrivacyHubChromeManaged() {
        // Defaults to false when the property is unset, so nothing is forwarded unless the
        // property is explicitly true.
        return SystemProperties.getBoolean("ro.boot.enable_privacy_hub_for_chrome", false);
    }

    void onSettingChange(int settingId, boolean enabled) {
        if (isPrivacyHubChromeManaged()) {
            Log.i("ArcPrivacyHubSettingsReceiver",
                    "Setting ID: " + settingId + " is now " + (enabled ? "enabled" : "disabled"));
            mArcIntentHelperService.onAndroidSettingChange(settingId, enabled);
        }
    }
}
