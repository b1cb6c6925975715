/*
 * Checks service requests that touch links, text selection, captions, accessibility and the
 * connection. AndroidDouble is a Robolectric shadow, and the host is the HostDouble from
 * ServiceTestBase. beforeCreate installs a text classifier that offers one "Map" action for any
 * text. The tests then read package manager state, secure settings and the host's logged calls.
 * The custom-tab test runs a blocking request on a second thread while the main thread breaks the
 * connection.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Process;
import android.provider.Settings;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.accessibility.AccessibilityServicesUtil;
import org.chromium.arc.mojom.AccessibilityFeatures;
import org.chromium.arc.mojom.CaptionColor;
import org.chromium.arc.mojom.CaptionStyle;
import org.chromium.arc.mojom.SupportedLinksPackage;
import org.chromium.arc.mojom.TextSelectionAction;
import org.chromium.mojo.system.MojoException;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 17, 19 to 22: links, text selection, captions, accessibility and the connection. */
@Config(shadows = AndroidDouble.class)
public class HostRequestsTest extends ServiceTestBase {
    @Override
    void beforeCreate() {
        AndroidDouble.clear();
        app.getSystemService(TextClassificationManager.class).setTextClassifier(
                new TextClassifier() {
                    @Override
                    public TextClassification classifyText(CharSequence text, int start, int end,
                            LocaleList locales) {
                        // The action views geo:0,0?q= followed by the text, e.g. geo:0,0?q=Paris
                        // for "Paris".
                        final PendingIntent intent = PendingIntent.getActivity(app, 0,
                                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + text)),
                                PendingIntent.FLAG_IMMUTABLE);
                        return new TextClassification.Builder().setText(text.toString())
                                .addAction(new RemoteAction(Icon.createWithData(new byte[0], 0, 0),
                                        "Map", "Show on a map", intent))
                                .build();
                    }
                });
    }

    /**
     * Domain verification status of a package for the current user.
     */
    private int status(String packageName) {
        return app.getPackageManager().getIntentVerificationStatusAsUser(
                packageName, Process.myUserHandle().getIdentifier());
    }

    /**
     * Takes Object because the host log stores arguments untyped.
     */
    private static List<String> names(Object packages) {
        final List<String> names = new ArrayList<>();
        for (SupportedLinksPackage p : (SupportedLinksPackage[]) packages) {
            names.add(p.packageName);
        }
        return names;
    }

    // Job 17
    @Test
    public void verifiedLinksAreSetAndOnlyChangesAreReported() {
        installApp("com.example.a", "com.example.a.Main", null, viewFilter("https", "a.example"));
        installApp("com.example.b", "com.example.b.Main", null, viewFilter("https", "b.example"));

        // Verifies a through the service, which the next assertion reads back from the package
        // manager.
        service.setVerifiedLinks(new String[] {"com.example.a"}, true);
        assertEquals(PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS,
                status("com.example.a"));
        // b is changed in the package manager directly, not through the service.
        app.getPackageManager().updateIntentVerificationStatusAsUser("com.example.b",
                PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS,
                Process.myUserHandle().getIdentifier());

        service.requestDomainVerificationStatusUpdate();
        Object[] call = host.last("onSupportedLinksChanged");
        // The first list holds only b, the change made outside the service. a, set through the
        // service, must not show up in the second list.
        assertEquals(Arrays.asList("com.example.b"), names(call[0]));
        assertFalse(names(call[1]).contains("com.example.a"));
        assertEquals(2, call[2]);

        // Changes b through the service, to always-ask.
        service.setVerifiedLinks(new String[] {"com.example.b"}, false);
        assertEquals(PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS_ASK,
                status("com.example.b"));
        service.requestDomainVerificationStatusUpdate();
        call = host.last("onSupportedLinksChanged");
        // Both lists are empty, so a change made through the service is not reported back.
        assertTrue(names(call[0]).isEmpty());
        assertTrue(names(call[1]).isEmpty());
    }

    // Job 19
    @Test
    public void textSelectionOffersClassifierActionsThenTextProcessors() throws Exception {
        final IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        installApp("com.example.maps", "com.example.maps.Main", null, geo);
        final IntentFilter process = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        process.addDataType("text/plain");
        installApp("com.example.translate", "com.example.translate.Main", null, process);
        // The same geo intent the classifier builds for "Paris".
        AndroidDouble.intentForSender =
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Paris"));

        final AtomicReference<TextSelectionAction[]> answer = new AtomicReference<>();
        service.requestTextSelectionActions("Paris", 1, answer::set);

        // The answer comes asynchronously, so the test polls for it.
        StartCommandTest.waitFor(() -> answer.get() != null);
        final TextSelectionAction[] actions = answer.get();
        // Text processors come after the classifier actions: the last entry is the PROCESS_TEXT
        // activity, carrying the selected text as EXTRA_PROCESS_TEXT.
        final TextSelectionAction last = actions[actions.length - 1];
        assertEquals("com.example.translate", last.activity.packageName);
        assertFalse(last.textClassifierAction);
        assertEquals(Intent.ACTION_PROCESS_TEXT, last.actionIntent.action);
        assertEquals("Paris", last.actionIntent.extras.get(Intent.EXTRA_PROCESS_TEXT));
        // The first entry is the classifier's "Map" action, resolved to the maps app that handles
        // geo.
        assertEquals("com.example.maps", actions[0].activity.packageName);
        assertTrue(actions[0].textClassifierAction);
        assertEquals("Map", actions[0].title);
        assertEquals("geo:0,0?q=Paris", actions[0].actionIntent.data);
        // Every action carries a 48-pixel-wide icon in both forms.
        for (TextSelectionAction action : actions) {
            assertEquals(48, action.icon.width);
            assertEquals(48, action.bitmapIcon.width);
        }
    }

    // Job 20
    @Test
    public void captionStyleBecomesTheCaptioningSettings() throws Exception {
        final CaptionStyle style = new CaptionStyle();
        style.userLocale = "de-DE";
        style.fontScale = 1.5f;
        style.textShadowType = 2;
        style.textColor = new CaptionColor();
        style.textColor.alpha = (byte) 0xff;
        // (byte) 0x80 is -128, yet the expected colour has 0x80 in the red place, so channels are
        // read unsigned: alpha 0xff, red 0x80, green and blue 0 give 0xff800000.
        style.textColor.red = (byte) 0x80;

        service.setCaptionStyle(style);

        final android.content.ContentResolver resolver = app.getContentResolver();
        assertEquals("de-DE", Settings.Secure.getString(
                resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_LOCALE));
        assertEquals(1.5f, Settings.Secure.getFloat(
                resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_FONT_SCALE), 0f);
        assertEquals(2, Settings.Secure.getInt(
                resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_EDGE_TYPE));
        assertEquals(0xff800000, Settings.Secure.getInt(
                resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_FOREGROUND_COLOR));
        // The style sets no background colour, so none is written and the default -1 comes back.
        assertEquals(-1, Settings.Secure.getInt(
                resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_BACKGROUND_COLOR, -1));
        // With no default, getInt throws SettingNotFoundException when the preset is absent, so
        // this also proves that -1 was written.
        assertEquals(-1, Settings.Secure.getInt(
                resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_PRESET));
    }

    // Job 21
    @Test
    public void accessibilityFeaturesTurnTalkBackOffAndTheHelperOnOrOff() {
        // TalkBack is turned on first so the test can see the service turn it off.
        AccessibilityServicesUtil.setEnabled(app, AccessibilityServicesUtil.TALK_BACK_SERVICE, true);
        final AccessibilityFeatures features = new AccessibilityFeatures();
        features.selectToSpeakEnabled = true;

        service.enableAccessibilityFeatures(features);
        assertFalse(AccessibilityServicesUtil.isEnabled(
                app, AccessibilityServicesUtil.TALK_BACK_SERVICE));
        assertTrue(AccessibilityServicesUtil.isEnabled(
                app, AccessibilityServicesUtil.ARC_ACCESSIBILITY_HELPER_SERVICE));

        // With every feature off, the helper goes off and accessibility as a whole is disabled.
        service.enableAccessibilityFeatures(new AccessibilityFeatures());
        assertFalse(AccessibilityServicesUtil.isEnabled(
                app, AccessibilityServicesUtil.ARC_ACCESSIBILITY_HELPER_SERVICE));
        assertEquals(0, Settings.Secure.getInt(
                app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, -1));
    }

    // Job 22
    @Test
    public void connectionErrorEndsPendingCustomTabRequestsAndCloseDropsTheHost()
            throws Exception {
        // Starts as "waiting", so a null afterwards proves openCustomTab returned, and returned
        // null.
        final AtomicReference<Object> session = new AtomicReference<>("waiting");
        final Thread waiter = new Thread(
                () -> session.set(service.openCustomTab("https://example.com/", 3)));
        waiter.start();
        // The connection is broken only once the host has seen the request, so the error meets a
        // request already pending.
        StartCommandTest.waitFor(() -> host.last("onOpenCustomTab") != null);

        service.onConnectionError(new MojoException("pipe broken"));
        // Bounded wait: if the error fails to end the request, the test does not hang, and the
        // null check below fails instead.
        waiter.join(5000);
        assertNull(session.get());

        // After close and a cleared log, a setting change must reach the host no more.
        service.close();
        host.clear();
        service.onAndroidSettingChange(3, true);
        assertTrue(host.calls.isEmpty());
    }
}
