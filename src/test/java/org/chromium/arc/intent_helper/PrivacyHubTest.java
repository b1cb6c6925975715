/*
 * Tests settings and camera behaviour with the privacy-hub system property on and a host whose
 * chromeAppEnabled is false. Both are set in beforeCreate, so they are in place when the service
 * starts. Location mode changes and the network location opt-in setting are expected to reach the
 * host as onAndroidSettingChange calls carrying a number and a boolean, but not for a host inited
 * below version 50.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gsf.GoogleSettingsContract;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

/** Jobs 10 and 11: location settings under the privacy hub, and the host's camera app state. */
public class PrivacyHubTest extends ServiceTestBase {
    @Override
    void beforeCreate() {
        // createService calls this hook before building the service, so the service is created
        // with these values in place.
        ShadowSystemProperties.override("ro.boot.enable_privacy_hub_for_chrome", "true");
        host.chromeAppEnabled = false;
    }

    // Job 10
    @Test
    public void locationAndItsAccuracyReachTheHost() {
        final LocationManager locations = app.getSystemService(LocationManager.class);
        host.clear();

        shadowOf(locations).setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        idle();
        GoogleSettingsContract.Partner.putString(
                app.getContentResolver(), "network_location_opt_in", "0");
        idle();

        // Enabling location gives the first call, (3, true); the opt-in value "0" gives the last,
        // (4, false).
        assertEquals(Arrays.asList(3, true), Arrays.asList(host.calls("onAndroidSettingChange").get(0)));
        assertEquals(Arrays.asList(4, false), Arrays.asList(host.last("onAndroidSettingChange")));
    }

    @Test
    public void settingChangesSkipHostsBeforeVersion50() {
        service.close();
        // Re-inits the same service at version 49, one below the version the base class uses.
        service.init(host.host(), 49, () -> {});
        host.clear();

        GoogleSettingsContract.Partner.putString(
                app.getContentResolver(), "network_location_opt_in", "1");
        idle();

        assertTrue(host.calls("onAndroidSettingChange").isEmpty());
    }

    // Job 11
    @Test
    public void cameraHelperFollowsTheHostsCameraApp() {
        // With the host's camera app reported as disabled, the helper activity's component is
        // expected to be disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(app, CameraIntentHelperActivity.class)));
    }
}
