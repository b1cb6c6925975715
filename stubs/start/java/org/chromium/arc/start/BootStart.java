/*
 * The start: boots the app in Robolectric, which plays Android, with StandInHost playing the host.
 * It registers the host's stand-in binder services, sends BOOT_COMPLETED to the receivers of the
 * manifest, then plays Android's part in starting ArcIntentHelperService: it creates and starts the
 * service with the intent ServiceStartTrigger asked for. Running the main looper lets the bridge,
 * the host's init of each instance and the pushes that follow flow; the host prints each call.
 * A screen brightness change then reaches the arcvm_power service. It asserts nothing and is not
 * run by the test command: mvn -q test -Dtest=BootStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.chromium.arc.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.arcvm.power.ArcvmPowerServiceStandIn;
import com.android.arcvm.power.IArcvmPowerService;

import java.util.Map;

import org.chromium.arc.intent_helper.ArcIntentHelperService;
import org.chromium.arc.wayland.IWaylandService;
import org.chromium.arc.wayland.WaylandServiceStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class BootStart {
    @Test
    public void boot() {
        ShadowServiceManager.addBinderService(
                "arcvm_power", IArcvmPowerService.class, new ArcvmPowerServiceStandIn());
        ShadowServiceManager.addBinderService(
                "Wayland", IWaylandService.class, new WaylandServiceStandIn(Map.of(1L, 0L)));

        final Application app = RuntimeEnvironment.getApplication();
        System.out.println("android: BOOT_COMPLETED");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        final Intent started = shadowOf(app).getNextStartedService();
        System.out.println("android: starting " + started.getComponent().getClassName());
        Robolectric.buildService(ArcIntentHelperService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("android: screen brightness 128");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
