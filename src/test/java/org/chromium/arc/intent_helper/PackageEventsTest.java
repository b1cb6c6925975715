/*
 * Tests how the service reacts to the Android broadcasts it registers for when it starts: package
 * added and removed, a change of preferred activity, and a factory reset. Each test clears the
 * host's record first, so only calls caused by the event are checked. Tests then either idle the
 * main looper or poll with StartCommandTest.waitFor until the call arrives. Supported-link reports
 * are read as arrays of SupportedLinksPackage through names.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.Arrays;

import org.chromium.arc.mojom.SupportedLinksPackage;
import org.junit.Test;

/** Jobs 7 to 11: Android events the service registers for at init. */
public class PackageEventsTest extends ServiceTestBase {
    private static final String APP = "com.example.links";

    /**
     * Casts a recorded argument to SupportedLinksPackage[] and keeps only the package names, in
     * order.
     */
    private static String[] names(Object packages) {
        return Arrays.stream((SupportedLinksPackage[]) packages)
                .map(p -> p.packageName).toArray(String[]::new);
    }

    /**
     * Sets the domain verification status for the user id of the running process.
     */
    private void setStatus(String packageName, int status) {
        app.getPackageManager().updateIntentVerificationStatusAsUser(
                packageName, status, Process.myUserHandle().getIdentifier());
    }

    /**
     * Package broadcasts carry a "package:" URI naming the app; idling runs the receivers before
     * the asserts.
     */
    private void packageEvent(String action) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + APP)));
        idle();
    }

    // Job 7
    @Test
    public void addedAppWithVerifiedLinksIsReportedAtOnce() {
        installApp(APP, APP + ".Main", null, viewFilter("https", "example.com"));
        setStatus(APP, PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS);
        host.clear();

        packageEvent(Intent.ACTION_PACKAGE_ADDED);

        // The order is checked too: icons invalidated, then filters updated, then supported links.
        // The links call's third argument is expected to be 1 here and 2 after a
        // preferred-activity change.
        assertEquals(Arrays.asList("onIconInvalidated", "onIntentFiltersUpdatedForPackage",
                "onSupportedLinksChanged"), host.names());
        assertEquals(APP, host.last("onIntentFiltersUpdatedForPackage")[0]);
        assertEquals(1, ((org.chromium.arc.mojom.IntentFilter[])
                host.last("onIntentFiltersUpdatedForPackage")[1]).length);
        assertEquals(Arrays.asList(APP), Arrays.asList(names(host.last("onSupportedLinksChanged")[0])));
        assertEquals(1, host.last("onSupportedLinksChanged")[2]);
    }

    @Test
    public void addedAppIsReportedOnceItsDomainVerificationResolves() {
        final IntentFilter filter = viewFilter("https", "example.com");
        filter.setAutoVerify(true);
        installApp(APP, APP + ".Main", null, filter);
        host.clear();

        packageEvent(Intent.ACTION_PACKAGE_ADDED);
        // With autoVerify set and no status yet, the add event is expected to report no supported
        // links.
        assertNull(host.last("onSupportedLinksChanged"));

        setStatus(APP, PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS);
        // Advancing the main looper's clock by six seconds runs delayed work, after which the
        // now-verified app is expected in the report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(Arrays.asList(APP), Arrays.asList(names(host.last("onSupportedLinksChanged")[0])));
    }

    @Test
    public void removedAppOnlyInvalidatesIconsAndFilters() {
        host.clear();

        // APP is never installed in this test, so the filter update is expected to carry an empty
        // array.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED);

        assertEquals(Arrays.asList("onIconInvalidated", "onIntentFiltersUpdatedForPackage"),
                host.names());
        assertEquals(0, ((Object[]) host.last("onIntentFiltersUpdatedForPackage")[1]).length);
    }

    // Job 8
    @Test
    public void preferredLinkHandlerChangeIsReported() throws Exception {
        final ComponentName handler =
                installApp(APP, APP + ".Main", null, viewFilter("https", "example.com"));
        host.clear();

        app.getPackageManager().addPreferredActivity(viewFilter("https", "example.com"),
                IntentFilter.MATCH_CATEGORY_HOST, new ComponentName[] {handler}, handler);
        app.sendBroadcast(new Intent("android.intent.action.ACTION_PREFERRED_ACTIVITY_CHANGED"));

        // The report is polled for rather than read straight after the broadcast; the second
        // package list in the call is expected to be empty.
        StartCommandTest.waitFor(() -> host.last("onSupportedLinksChanged") != null);
        final Object[] call = host.last("onSupportedLinksChanged");
        assertEquals(Arrays.asList(APP), Arrays.asList(names(call[0])));
        assertEquals(0, names(call[1]).length);
        assertEquals(2, call[2]);
    }

    // Job 9
    @Test
    public void factoryResetFromAHolderOfMasterClearReachesTheHost() {
        // The test grants this permission to the app before sending the reset broadcast.
        shadowOf(app).grantPermissions("android.permission.MASTER_CLEAR");

        app.sendBroadcast(new Intent("android.intent.action.FACTORY_RESET"));
        idle();

        assertEquals(1, host.calls("factoryResetArc").size());

        // Once close dropped the host, a reset reaches nobody and the service stays up.
        service.close();
        app.sendBroadcast(new Intent("android.intent.action.FACTORY_RESET"));
        idle();
        assertEquals(1, host.calls("factoryResetArc").size());
    }
}
