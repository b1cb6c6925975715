/*
 * Robolectric tests that deliver BOOT_COMPLETED to the app, take the service start that this
 * broadcast queues, and run ArcIntentHelperService through create and startCommand with a bridge
 * wired to a HostDouble. They then read the host's recorded calls. One test checks the first eight
 * host calls and their payloads; the other checks that a management-transition property makes the
 * service stop itself before any intent helper instance reaches the host.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.IntentFilter;
import org.chromium.arc.mojom.SupportedLinksPackage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

/** Job 1: Android boots the app and the host gets its instances, filters, links and location. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * JUnit builds a new test object for each test, so every test gets an empty host call log.
     */
    private final HostDouble host = new HostDouble();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The bridge support is set first, before the broadcast and before the service exists, so the
     * service built below talks to this test's host.
     */
    private ServiceController<ArcIntentHelperService> boot() {
        ArcIntentHelperService.setArcBridgeSupportForTest(new ArcBridgeSupport(host.bridge()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the broadcast reach its receiver; the assert that follows
        // expects that receiver to have started ArcIntentHelperService.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("ServiceStartTrigger starts the service", started);
        final ServiceController<ArcIntentHelperService> controller =
                Robolectric.buildService(ArcIntentHelperService.class, started);
        // startCommand is given flags 0 and startId 1; the second idle runs any work posted during
        // create and start, which is when the host calls are expected to arrive.
        controller.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void bootHandsTheHostItsInstancesThenFiltersLinksAndLocation() {
        // With this property set, boot is expected to also ask the host isChromeAppEnabled, which
        // the last assert checks.
        ShadowSystemProperties.override("ro.boot.enable_privacy_hub_for_chrome", "true");
        ServiceTestBase.installApp("com.example.links", "com.example.links.Main", null,
                ServiceTestBase.viewFilter("https", "example.com"));
        // Marks the package's domain verification as always-open, so its https filter is reported
        // as a supported link in the first argument of onSupportedLinksChanged.
        app.getPackageManager().updateIntentVerificationStatusAsUser("com.example.links",
                PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS,
                Process.myUserHandle().getIdentifier());

        boot();

        final List<String> names = host.names();
        // Only the first eight calls are pinned; calls after them may vary without failing this
        // test.
        assertEquals(Arrays.asList("onIntentHelperInstanceReady", "intentHelperInitAnswered",
                "onIntentFiltersUpdated", "onAndroidSettingChange", "onSupportedLinksChanged",
                "onBackupSettingsInstanceReady", "onTtsInstanceReady", "ttsInitAnswered"),
                names.subList(0, 8));

        // last(name) returns the argument array of the most recent call of that name, so index 0
        // is its first argument.
        final IntentFilter[] filters = (IntentFilter[]) host.last("onIntentFiltersUpdated")[0];
        assertTrue(Arrays.stream(filters).anyMatch(f -> f.packageName.equals("com.example.links")
                && f.dataAuthorities.length == 1
                && f.dataAuthorities[0].host.equals("example.com")));
        // The app's own package is expected among the filters too, alongside the installed one.
        assertTrue(Arrays.stream(filters).anyMatch(
                f -> f.packageName.equals(app.getPackageName())));

        // Three arguments: added link packages, removed link packages (empty here) and a third
        // value asserted to be 1.
        final Object[] links = host.last("onSupportedLinksChanged");
        assertEquals("com.example.links", ((SupportedLinksPackage[]) links[0])[0].packageName);
        assertEquals(0, ((SupportedLinksPackage[]) links[1]).length);
        assertEquals(1, links[2]);

        assertEquals(2, host.last("onAndroidSettingChange")[0]);
        assertTrue(host.names().contains("isChromeAppEnabled"));
    }

    @Test
    public void managementTransitionStopsTheStart() {
        // Setting this property to "1" is expected to stop the service during startCommand.
        ShadowSystemProperties.override("ro.boot.arc_management_transition", "1");

        final ServiceController<ArcIntentHelperService> controller = boot();

        // isStoppedBySelf is true only if the service itself called stopSelf.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(host.names().contains("onIntentHelperInstanceReady"));
    }
}
