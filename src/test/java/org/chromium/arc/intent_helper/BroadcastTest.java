/*
 * Tests that push JSON-bodied broadcasts from the host through service.sendBroadcast to
 * SettingsReceiver and then read what landed in Android: settings providers, the default time
 * zone, the persistent configuration kept by AndroidDouble, location, bluetooth, the global proxy
 * in ConnectivityDouble, started services and sent broadcasts. Both doubles keep static state, so
 * beforeCreate resets it for each test. Further tests send refused or malformed broadcasts and
 * check that nothing is written, and that unparsable JSON surfaces as an exception from send.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.LocaleList;
import android.provider.Settings;
import android.view.IWindowManager;

import com.google.android.gsf.GoogleSettingsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/** Job 18: the host's broadcasts to the intent helper, and the ones it refuses. */
@Config(shadows = {AndroidDouble.class, ConnectivityDouble.class})
public class BroadcastTest extends ServiceTestBase {
    // Actions are built as PKG + "." + name, and PKG is also the sender package that the receiver
    // is expected to accept.
    private static final String PKG = "org.chromium.arc.intent_helper";
    private static final String CLS = "org.chromium.arc.intent_helper.SettingsReceiver";

    @Override
    void beforeCreate() {
        AndroidDouble.clear();
        ConnectivityDouble.globalProxy = null;
    }

    // Idles after every broadcast so the receiver's work is finished before the next send or
    // assert.
    private void send(String action, String json) {
        service.sendBroadcast(PKG + "." + action, PKG, CLS, json);
        idle();
    }

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    @Test
    public void settingsBroadcastsWriteTheirSettings() throws Exception {
        // Only autoTimeZone is sent; AUTO_TIME is still expected to read 1 afterwards.
        send("SET_AUTO_TIME_ZONE", "{\"autoTimeZone\":false}");
        send("SET_CONSUMER_AUTO_UPDATE", "{\"enabled\":false}");
        send("SET_USE_24_HOUR_CLOCK", "{\"use24HourClock\":true}");
        send("SET_SHOW_IME_WITH_HARD_KEYBOARD", "{\"enabled\":true}");
        send("ACCESSIBILITY_LARGE_POINTER_ICON", "{\"enabled\":true}");
        send("SET_TIME_ZONE", "{\"olsonTimeZone\":\"Asia/Tokyo\"}");

        // getInt without a default throws SettingNotFoundException when the key is absent, which
        // is why the test declares throws Exception.
        assertEquals(0, Settings.Global.getInt(resolver(), Settings.Global.AUTO_TIME_ZONE));
        assertEquals(1, Settings.Global.getInt(resolver(), Settings.Global.AUTO_TIME));
        assertEquals(0, Settings.Global.getInt(resolver(), "play_store_system_update_enabled"));
        assertEquals("24", Settings.System.getString(resolver(), Settings.System.TIME_12_24));
        assertEquals(1, Settings.Secure.getInt(
                resolver(), Settings.Secure.SHOW_IME_WITH_HARD_KEYBOARD));
        assertEquals(1, Settings.Secure.getInt(
                resolver(), Settings.Secure.ACCESSIBILITY_LARGE_POINTER_ICON));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    @Test
    public void configurationBroadcastsUpdateThePersistentConfiguration() {
        // Both this setting and the configuration from AndroidDouble.clear start at 1.3. The
        // request for 1.2 is expected to leave fontScale at 1.0, so the receiver computes the
        // written scale instead of copying the requested one.
        Settings.System.putFloat(resolver(), Settings.System.FONT_SCALE, 1.3f);

        send("SET_FONT_SCALE", "{\"scale\":1.2}");
        // The chosen locale moves to the front of the preferred list: "de,fr-CA,en" becomes fr-CA,
        // de, en.
        send("SET_LOCALE", "{\"locale\":\"fr-CA\",\"preferredLanguages\":\"de,fr-CA,en\"}");
        send("SET_PAGE_ZOOM", "{\"zoomFactor\":1.5}");

        assertEquals(1.0f, AndroidDouble.configuration.fontScale, 0f);
        assertEquals(LocaleList.forLanguageTags("fr-CA,de,en"),
                AndroidDouble.configuration.getLocales());
        // Three broadcasts but only two configuration updates are expected, so page zoom does not
        // write the persistent configuration.
        assertEquals(2, AndroidDouble.calls("updatePersistentConfiguration").size());
    }

    @Test
    public void locationBroadcastsSetLocationAndItsOptIn() {
        final LocationManager locations = app.getSystemService(LocationManager.class);

        // enabled and managed are expected to turn location on and write 1 to both
        // location_service_managed and network_location_opt_in; the -1 default tells an absent key
        // apart from 0.
        send("SET_LOCATION_SERVICE_ENABLED", "{\"enabled\":true,\"managed\":true}");
        assertTrue(locations.isLocationEnabled());
        assertEquals(1, Settings.Secure.getInt(resolver(), "location_service_managed", -1));
        assertEquals(1, GoogleSettingsContract.Partner.getInt(
                resolver(), "network_location_opt_in", -1));

        // Without the privacy hub, the host's geolocation choices are not applied.
        send("SET_USER_GEOLOCATION", "{\"enabled\":false}");
        assertTrue(locations.isLocationEnabled());

        // Once the privacy hub property is on, the same geolocation broadcast is applied, and
        // turning accuracy off clears the network location opt-in.
        ShadowSystemProperties.override("ro.boot.enable_privacy_hub_for_chrome", "true");
        send("SET_USER_GEOLOCATION", "{\"enabled\":false,\"managed\":false}");
        send("SET_USER_GEOLOCATION_ACCURACY_ENABLED", "{\"enabled\":false}");
        assertFalse(locations.isLocationEnabled());
        assertEquals(0, Settings.Secure.getInt(resolver(), "location_service_managed", -1));
        assertEquals(0, GoogleSettingsContract.Partner.getInt(
                resolver(), "network_location_opt_in", -1));
    }

    @Test
    public void deviceBroadcastsReachAndroid() {
        // recordService collects the first argument of each setInTouchModeOnAllDisplays call made
        // on the "window" service.
        final List<Object> touchModes =
                recordService("window", IWindowManager.class, "setInTouchModeOnAllDisplays");

        send("SET_BLUETOOTH_STATE", "{\"enable\":true}");
        send("SET_PROXY", "{\"mode\":\"fixed_servers\",\"host\":\"proxy.example\",\"port\":3128,"
                + "\"bypassList\":\"localhost\"}");
        send("SET_IN_TOUCH_MODE", "{\"inTouchMode\":true}");
        send("SET_REPORTING_CONSENT", "{\"reportingConsent\":true}");
        send("USER_SESSION_ACTIVE", "{}");
        send("ACTION_SEND_NEW_PICTURE", "{\"file_path\":\"file:///sdcard/DCIM/a.jpg\"}");

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("proxy.example", ConnectivityDouble.globalProxy.getHost());
        assertEquals(3128, ConnectivityDouble.globalProxy.getPort());
        // List.of(true) means exactly one touch mode call was made, with true.
        assertEquals(List.of(true), touchModes);
        // Reporting consent is expected to start a service in org.chromium.arc.gms carrying a
        // boolean "consent" extra.
        final Intent consent = shadowOf(app).getNextStartedService();
        assertEquals("org.chromium.arc.gms", consent.getPackage());
        assertTrue(consent.getBooleanExtra("consent", false));
        // The last two broadcasts come from the final two sends, in order: USER_SESSION_ACTIVE
        // reaches the multidevice client package, then NEW_PICTURE carries the file path as its
        // data.
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.google.android.apps.multidevice.client",
                broadcasts.get(broadcasts.size() - 2).getPackage());
        assertEquals("android.hardware.action.NEW_PICTURE",
                broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Uri.parse("file:///sdcard/DCIM/a.jpg"),
                broadcasts.get(broadcasts.size() - 1).getData());

        // Direct mode clears the global proxy back to null.
        send("SET_PROXY", "{\"mode\":\"direct\"}");
        assertNull(ConnectivityDouble.globalProxy);
    }

    @Test
    public void refusedBroadcastsChangeNothing() {
        // Same action and body as an accepted broadcast but from another sender package, so it
        // must be refused.
        service.sendBroadcast(PKG + ".SET_USE_24_HOUR_CLOCK", "com.example.other", CLS,
                "{\"use24HourClock\":true}");
        // Each of these is refused for its body: a string where a boolean is needed, a font scale
        // of 2.0, a locale body with no locale, and an unsupported proxy mode.
        send("SET_USE_24_HOUR_CLOCK", "{\"use24HourClock\":\"yes\"}");
        send("SET_FONT_SCALE", "{\"scale\":2.0}");
        send("SET_LOCALE", "{}");
        send("SET_PROXY", "{\"mode\":\"pac_script\"}");

        assertNull(Settings.System.getString(resolver(), Settings.System.TIME_12_24));
        // An empty log proves none of the refused broadcasts reached the activity manager; this
        // relies on clear having run in beforeCreate.
        assertTrue(AndroidDouble.calls.isEmpty());
        assertNull(ConnectivityDouble.globalProxy);
        // JSON errors are not swallowed by the receiver: truncated input throws
        // IllegalArgumentException and an array where a boolean is expected throws
        // UnsupportedOperationException, both out of send.
        assertThrows(IllegalArgumentException.class,
                () -> send("SET_USE_24_HOUR_CLOCK", "{\"use24HourClock\":"));
        assertThrows(UnsupportedOperationException.class,
                () -> send("SET_USE_24_HOUR_CLOCK", "{\"use24HourClock\":[true]}"));
    }

    @Test
    public void missingQueryOrProxyModeIsLoggedAndWritesNothing() {
        // The preferred package is registered with no query, and the proxy body has host and port
        // but no mode; the asserts expect neither a preferred activity nor a global proxy to be
        // written.
        service.addPreferredPackage("com.example.b");
        send("SET_PROXY", "{\"host\":\"gw.example.net\",\"port\":8080}");

        final List<IntentFilter> filters = new ArrayList<>();
        app.getPackageManager().getPreferredActivities(filters, new ArrayList<>(), null);
        assertTrue(filters.isEmpty());
        assertNull(ConnectivityDouble.globalProxy);
    }
}
