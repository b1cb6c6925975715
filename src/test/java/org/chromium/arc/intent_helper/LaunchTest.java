/*
 * Tests how ArcIntentHelperService starts Android activities for the host through
 * handleIntentWithWindowInfo, handleIntent and handleUrl, checking each start against
 * Robolectric's record of started activities. Window info carries a host display id that the
 * service resolves through a binder registered as "Wayland". addPhysicalDisplay creates the
 * Android display that this resolution must land on. Started activities are read from a queue that
 * each read consumes, so startedCount counts only the starts since the last read.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.net.Uri;
import android.view.Display;
import android.view.DisplayAddress;
import android.view.DisplayInfo;

import java.util.Map;

import org.chromium.arc.mojom.ActivityName;
import org.chromium.arc.mojom.IntentInfo;
import org.chromium.arc.mojom.WindowInfo;
import org.chromium.arc.wayland.IWaylandService;
import org.chromium.arc.wayland.WaylandServiceStandIn;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 15 and 16: the host starts Android activities. */
public class LaunchTest extends ServiceTestBase {
    /**
     * Target activity for most tests; both the package and the activity name are set, so the
     * service can address a full component.
     */
    private static ActivityName viewer() {
        final ActivityName activity = new ActivityName();
        activity.packageName = "com.example.viewer";
        activity.activityName = "com.example.viewer.Main";
        return activity;
    }

    /**
     * Builds a VIEW request for the URL with the ARC-prefixed action string; the first launch test
     * swaps in Intent.ACTION_VIEW.
     */
    private static IntentInfo view(String url, boolean uiBypassed) {
        final IntentInfo info = new IntentInfo();
        info.action = "org.chromium.arc.intent.action.VIEW";
        info.data = url;
        info.uiBypassed = uiBypassed;
        return info;
    }

    /**
     * Drains the queue of started activities, so a second call in a row returns 0; the uiBypassed
     * test relies on this to count each phase on its own.
     */
    private int startedCount() {
        int count = 0;
        while (shadowOf(app).getNextStartedActivity() != null) {
            count++;
        }
        return count;
    }

    /**
     * Adds a display with a physical address, which Robolectric's displays lack, by handing
     * Robolectric's display manager a DisplayInfo of its own.
     */
    private int addPhysicalDisplay(long physicalId) {
        // Starting from the default display's info keeps its size and density; only the address is
        // replaced.
        final DisplayInfo info = new DisplayInfo();
        app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY)
                .getDisplayInfo(info);
        info.address = DisplayAddress.fromPhysicalDisplayId(physicalId);
        // addDisplay is reached by reflection on the shadow of DisplayManagerGlobal and returns
        // the new display's id; idle lets display-added callbacks queued on the main looper run
        // before the test goes on.
        final int displayId = ReflectionHelpers.callInstanceMethod(
                Shadow.extract(DisplayManagerGlobal.getInstance()), "addDisplay",
                ReflectionHelpers.ClassParameter.from(DisplayInfo.class, info));
        idle();
        return displayId;
    }

    // Job 15
    @Test
    public void activityStartsOnTheWindowsDisplayWithItsBoundsAndState() {
        // The Wayland binder is given the pair 7 to 42 and the window names host display 7, so the
        // launch is expected on the Android display whose physical id is 42.
        ShadowServiceManager.addBinderService("Wayland", IWaylandService.class,
                new WaylandServiceStandIn(Map.of(7L, 42L)));
        final int displayId = addPhysicalDisplay(42);
        final WindowInfo window = new WindowInfo();
        window.displayId = 7;
        window.windowId = 12;
        window.state = 3;
        window.bounds = new org.chromium.arc.mojom.Rect();
        window.bounds.left = 10;
        window.bounds.top = 20;
        window.bounds.right = 300;
        window.bounds.bottom = 400;
        final IntentInfo info = view("https://example.com/", false);
        info.action = Intent.ACTION_VIEW;

        service.handleIntentWithWindowInfo(info, viewer(), window);

        final ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(new ComponentName("com.example.viewer", "com.example.viewer.Main"),
                started.intent.getComponent());
        // The window id 12 comes back in the intent identifier as "window_session_id=12".
        assertEquals("window_session_id=12", started.intent.getIdentifier());
        final ActivityOptions options = ActivityOptions.fromBundle(started.options);
        assertEquals(displayId, options.getLaunchDisplayId());
        assertEquals(new Rect(10, 20, 300, 400), options.getLaunchBounds());
        // State 3 on the window is expected to become launch windowing mode 1, and the bounds pass
        // through unchanged as left, top, right, bottom.
        assertEquals(1, options.getLaunchWindowingMode());
    }

    @Test
    public void unknownHostDisplayLeavesTheDisplayToAndroid() {
        // With an empty map, host display 9 cannot be resolved; the activity still starts, but
        // with INVALID_DISPLAY, leaving the choice of display to Android.
        ShadowServiceManager.addBinderService("Wayland", IWaylandService.class,
                new WaylandServiceStandIn(Map.of()));
        final WindowInfo window = new WindowInfo();
        window.displayId = 9;

        service.handleIntentWithWindowInfo(view("https://example.com/", false), viewer(), window);

        final ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Display.INVALID_DISPLAY,
                ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
    }

    @Test
    public void closedGhostWindowStartsNothing() {
        // No Wayland binder is registered here; with state -1 and this window id, the service is
        // expected to start nothing.
        final WindowInfo window = new WindowInfo();
        window.state = -1;
        window.windowId = 1000000001;

        service.handleIntentWithWindowInfo(view("https://example.com/", false), viewer(), window);

        assertEquals(0, startedCount());
    }

    @Test
    public void repeatedUiBypassedViewIsDroppedOnceUnlessAllowlisted() {
        // Three identical uiBypassed requests to the viewer yield two starts, so exactly one
        // repeat is dropped.
        for (int i = 0; i < 3; i++) {
            service.handleIntent(view("https://example.com/", true), viewer());
        }
        assertEquals(2, startedCount());

        final ActivityName store = new ActivityName();
        store.packageName = "com.android.vending";
        store.activityName = "com.android.vending.Details";
        // The same three requests aimed at the com.android.vending package all start.
        for (int i = 0; i < 3; i++) {
            service.handleIntent(view("https://example.com/", true), store);
        }
        assertEquals(3, startedCount());

        // Without uiBypassed, two identical requests both start.
        service.handleIntent(view("https://example.com/", false), viewer());
        service.handleIntent(view("https://example.com/", false), viewer());
        assertEquals(2, startedCount());
    }

    @Test
    public void clipDataFileUrlIsGrantedThroughTheFileProvider() {
        final IntentInfo info = new IntentInfo();
        info.action = Intent.ACTION_SEND;
        // A file URL in clipDataUri is expected to reach the app rewritten as a content URI of the
        // helper's file provider, with its path under a "root" segment and read permission granted
        // on the intent.
        info.clipDataUri = "file:///sdcard/Download/a.txt";
        final ActivityName onlyPackage = new ActivityName();
        // Only the package is set, so the intent is expected to be addressed by package and to
        // carry no component.
        onlyPackage.packageName = "com.example.viewer";

        service.handleIntent(info, onlyPackage);

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.viewer", started.getPackage());
        assertNull(started.getComponent());
        assertEquals(Uri.parse("content://org.chromium.arc.intent_helper.fileprovider/root/"
                + "sdcard/Download/a.txt"), started.getClipData().getItemAt(0).getUri());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The extra is expected to name the helper's own package as the application id.
        assertEquals(app.getPackageName(),
                started.getStringExtra("com.android.browser.application_id"));
    }

    // Job 16
    @Test
    public void urlStartsTheAppThatHandlesIt() {
        // handleUrl is expected to send ACTION_VIEW with the URL as data, limited to the named
        // package and marked BROWSABLE.
        service.handleUrl("https://example.com/item", "com.example.viewer");

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.example.viewer", started.getPackage());
        assertEquals(Uri.parse("https://example.com/item"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
