/*
 * Tests for components that Android starts itself rather than the host: the custom tab activity,
 * backup settings, the intent helper activity, the send-to-clipboard activity with its package
 * receiver, and the custom tabs service. They use the service, host and app set up by
 * ServiceTestBase and check the host's call log, Robolectric shadows, settings and the clipboard.
 * The custom tab test also closes the service to check that a tab opened afterwards reaches no
 * host.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.IBackupManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.mojom.CustomTabSession;
import org.chromium.mojo.system.MojoException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23, 24, 26, 27 and 28: activities, receivers and services Android starts. */
public class ComponentsTest extends ServiceTestBase {
    // Job 23
    @Test
    public void customTabOpensOnceTheWindowAttachesAndClosesWhenItDetaches() {
        // Collects one entry per close call so the test can tell when, and how often, the session
        // is closed.
        final List<String> closed = new ArrayList<>();
        host.customTabSession = new CustomTabSession() {
            @Override
            public void close() {
                closed.add("closed");
            }

            @Override
            public void onConnectionError(MojoException e) {}
        };
        // Makes binding to ArcIntentHelperService return this test's running service, so the
        // activity reaches the same host.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ArcIntentHelperService.class), service.onBind(null));

        final ActivityController<ArcCustomTabsActivity> tab = Robolectric.buildActivity(
                ArcCustomTabsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/tab")));
        // setup drives create, start and resume; the idle lets the bind connection and any posted
        // work run before the host is checked.
        tab.setup();
        idle();

        final Object[] call = host.last("onOpenCustomTab");
        assertEquals("https://example.com/tab", call[0]);
        // The second argument is expected to be the tab activity's own task id.
        assertEquals(tab.get().getTaskId(), call[1]);
        assertTrue(closed.isEmpty());

        // Tearing the activity down is expected to close the session exactly once.
        tab.pause().stop().destroy();
        idle();
        assertEquals(List.of("closed"), closed);

        // With the host gone, a new tab gets no session and nothing reaches the host.
        service.close();
        Robolectric.buildActivity(ArcCustomTabsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/late"))).setup();
        idle();
        // Still one call: the tab opened after service.close never reached the host.
        assertEquals(1, host.calls("onOpenCustomTab").size());
    }

    // Job 24
    @Test
    public void backupSettingsReachTheBackupManager() {
        // recordService collects the first argument of each setBackupEnabled call made on the
        // "backup" service.
        final List<Object> enabled =
                recordService("backup", IBackupManager.class, "setBackupEnabled");

        // The first argument is expected to reach the backup manager and the second to become
        // backup_managed, here 0; user_full_data_backup_aware is expected to read 1.
        host.backupSettings.setBackupEnabled(true, false);

        assertEquals(List.of(true), enabled);
        assertEquals(1, Settings.Secure.getInt(
                app.getContentResolver(), "user_full_data_backup_aware", -1));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "backup_managed", -1));
    }

    // Job 26
    @Test
    public void intentHelperActivityForwardsWhatTheBrowserHandles() {
        // A mailto SENDTO is forwarded as an OPEN_URL broadcast to the "android" package with the
        // URI in the "url" extra, and the activity finishes with RESULT_OK.
        final Activity mail = Robolectric.buildActivity(ArcIntentHelperActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@example.com"))).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(mail).getResultCode());
        assertTrue(mail.isFinishing());
        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        final Intent toBrowser = broadcasts.get(broadcasts.size() - 1);
        assertEquals("org.chromium.arc.intent_helper.OPEN_URL", toBrowser.getAction());
        assertEquals("android", toBrowser.getPackage());
        assertEquals("mailto:a@example.com", toBrowser.getStringExtra("url"));

        // A SEND of an image with no data or text is not forwarded, so the activity cancels but
        // still finishes.
        final Activity unknown = Robolectric.buildActivity(ArcIntentHelperActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png")).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
        assertTrue(unknown.isFinishing());
    }

    // Job 27
    @Test
    public void sharedTextGoesToTheClipboardWithAToast() {
        // A text/plain SEND copies EXTRA_TEXT to the clipboard under the label "Shared text" and
        // shows a toast.
        final Activity share = Robolectric.buildActivity(SendTextToClipboardActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "copied words")).create().get();

        final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("copied words", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Shared text", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("Text copied to the clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(share.isFinishing());
    }

    @Test
    public void clipboardActivityIsOffWhileTheDocsAppIsInstalledAndEnabled() {
        final ComponentName clipboardActivity =
                new ComponentName(app, SendTextToClipboardActivity.class);
        // A PackageInfo with only a package name is enough for the receiver to see the docs
        // package as installed.
        final PackageInfo docs = new PackageInfo();
        docs.packageName = "com.google.android.apps.docs";
        packages().installPackage(docs);

        final Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.google.android.apps.docs"));
        // The manifest declares the receiver for package broadcasts; Robolectric registers
        // manifest receivers by action alone, so this plays Android's delivery.
        assertEquals(SendTextToClipboardActivity.Receiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        // onReceive is called directly; the assert above it only checks that the manifest routes
        // package broadcasts to this receiver.
        new SendTextToClipboardActivity.Receiver().onReceive(app, added);
        // With the docs package installed and enabled, the clipboard activity is expected to be
        // disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(clipboardActivity));

        app.getPackageManager().setApplicationEnabledSetting("com.google.android.apps.docs",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Disabling the docs package and then sending PACKAGE_CHANGED is expected to re-enable the
        // clipboard activity.
        new SendTextToClipboardActivity.Receiver().onReceive(app, new Intent(
                Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.google.android.apps.docs")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(clipboardActivity));
    }

    // Job 28
    @Test
    public void customTabsServiceRefusesEveryRequest() throws Exception {
        // Binds with the custom tabs connection action and wraps the returned binder in the
        // ICustomTabsService interface.
        final IBinder binder = Robolectric.buildService(ArcCustomTabsService.class).create().get()
                .onBind(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        final ICustomTabsService tabs = ICustomTabsService.Stub.asInterface(binder);
        final Binder callbackBinder = new Binder();
        // Only asBinder gets a real answer, a fixed Binder the service can identify the callback
        // by; every other callback method returns null.
        final ICustomTabsCallback callback = (ICustomTabsCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ICustomTabsCallback.class},
                (proxy, method, args) ->
                        method.getName().equals("asBinder") ? callbackBinder : null);

        // Every request is refused: boolean calls answer false, extraCommand answers null, and
        // postMessage answers the messaging-error result code.
        assertFalse(tabs.warmup(0));
        assertFalse(tabs.newSession(callback));
        assertFalse(tabs.mayLaunchUrl(callback, Uri.parse("https://example.com/"), null, null));
        assertFalse(tabs.updateVisuals(callback, null));
        assertNull(tabs.extraCommand("anything", null));
        assertEquals(CustomTabsService.RESULT_FAILURE_MESSAGING_ERROR,
                tabs.postMessage(callback, "hello", null));
    }
}
