/*
 * Stand-in for the host, the browser side of the Mojo bridge, which is not rebuilt here. It takes
 * the instances Android hands it, calls each one's init with itself and keeps it, so a start or a
 * test can call it. Every call it receives is printed with its arguments, struct arrays summed up
 * by their fields. It reports interface version 50, answers isChromeAppEnabled from a field, and
 * answers onOpenCustomTab with a session that prints its close.
 */
package org.chromium.arc.bridge;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.BackupSettingsInstance;
import org.chromium.arc.mojom.CustomTabSession;
import org.chromium.arc.mojom.IntentFilter;
import org.chromium.arc.mojom.IntentHelperHost;
import org.chromium.arc.mojom.IntentHelperInstance;
import org.chromium.arc.mojom.LaunchIntent;
import org.chromium.arc.mojom.SupportedLinksPackage;
import org.chromium.arc.mojom.TtsHost;
import org.chromium.arc.mojom.TtsInstance;
import org.chromium.arc.mojom.TtsVoice;
import org.chromium.mojo.system.MojoException;
import org.chromium.url.mojom.Url;

public class StandInHost implements ArcBridgeHost, IntentHelperHost, TtsHost {
    /** The interface version the host reports: the highest one the app checks for. */
    public static final int VERSION = 50;

    public boolean chromeAppEnabled = true;
    public IntentHelperInstance intentHelper;
    public BackupSettingsInstance backupSettings;
    public TtsInstance tts;

    private static void print(String method, Object... args) {
        List<String> described = new ArrayList<>();
        for (Object arg : args) {
            described.add(describe(arg));
        }
        System.out.println("host: " + method + "(" + String.join(", ", described) + ")");
    }

    /** Strings quoted, arrays listed, mojom structs as their public fields, byte arrays sized. */
    static String describe(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return "\"" + value + "\"";
        if (value instanceof byte[]) return ((byte[]) value).length + " bytes";
        if (value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(describe(Array.get(value, i)));
            }
            return "[" + String.join(", ", items) + "]";
        }
        if (!value.getClass().getName().contains(".mojom.")) return String.valueOf(value);
        List<String> fields = new ArrayList<>();
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                fields.add(field.getName() + "=" + describe(field.get(value)));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return value.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
    }

    // ArcBridgeHost
    @Override
    public void onIntentHelperInstanceReady(IntentHelperInstance instance) {
        print("onIntentHelperInstanceReady", instance.getClass().getSimpleName());
        intentHelper = instance;
        instance.init(this, () -> print("IntentHelperInstance.init answered"));
    }

    @Override
    public void onBackupSettingsInstanceReady(BackupSettingsInstance instance) {
        print("onBackupSettingsInstanceReady", instance.getClass().getSimpleName());
        backupSettings = instance;
    }

    @Override
    public void onTtsInstanceReady(TtsInstance instance) {
        print("onTtsInstanceReady", instance.getClass().getSimpleName());
        tts = instance;
        instance.init(this, () -> print("TtsInstance.init answered"));
    }

    // IntentHelperHost
    @Override
    public void onIconInvalidated(String packageName) {
        print("onIconInvalidated", packageName);
    }

    @Override
    public void onIntentFiltersUpdated(IntentFilter[] filters) {
        print("onIntentFiltersUpdated", (Object) filters);
    }

    @Override
    public void onIntentFiltersUpdatedForPackage(String packageName, IntentFilter[] filters) {
        print("onIntentFiltersUpdatedForPackage", packageName, filters);
    }

    @Override
    public void onSupportedLinksChanged(
            SupportedLinksPackage[] supported, SupportedLinksPackage[] unsupported, int reason) {
        print("onSupportedLinksChanged", supported, unsupported, reason);
    }

    @Override
    public void onAndroidSettingChange(int settingType, boolean enabled) {
        print("onAndroidSettingChange", settingType, enabled);
    }

    @Override
    public void onOpenUrl(String url) {
        print("onOpenUrl", url);
    }

    @Override
    public void onOpenWebApp(String url) {
        print("onOpenWebApp", url);
    }

    @Override
    public void onOpenAppWithIntent(Url startUrl, LaunchIntent intent) {
        print("onOpenAppWithIntent", startUrl, intent);
    }

    @Override
    public void onOpenChromePage(int page) {
        print("onOpenChromePage", page);
    }

    @Override
    public void onOpenDownloads() {
        print("onOpenDownloads");
    }

    @Override
    public void openWallpaperPicker() {
        print("openWallpaperPicker");
    }

    @Override
    public void openVolumeControl() {
        print("openVolumeControl");
    }

    @Override
    public void closeCameraApp() {
        print("closeCameraApp");
    }

    @Override
    public void onOpenGlobalActions() {
        print("onOpenGlobalActions");
    }

    @Override
    public void onCloseSystemDialogs() {
        print("onCloseSystemDialogs");
    }

    @Override
    public void launchCameraApp(int requestId, int mode, boolean isCapture, boolean isSelfie,
            boolean isSecure, int taskId) {
        print("launchCameraApp", requestId, mode, isCapture, isSelfie, isSecure, taskId);
    }

    @Override
    public void factoryResetArc() {
        print("factoryResetArc");
    }

    @Override
    public void isChromeAppEnabled(int app, IsChromeAppEnabledResponse callback) {
        print("isChromeAppEnabled", app);
        callback.call(chromeAppEnabled);
    }

    @Override
    public void onOpenCustomTab(String url, int taskId, OnOpenCustomTabResponse callback) {
        print("onOpenCustomTab", url, taskId);
        // The real host opens the URL in a custom tab and hands back a session that closes that
        // tab; here nothing opens, and the session only prints its calls.
        callback.call(new CustomTabSession() {
            @Override
            public void close() {
                print("CustomTabSession.close", url);
            }

            @Override
            public void onConnectionError(MojoException e) {
                print("CustomTabSession.onConnectionError", e.getMessage());
            }
        });
    }

    // TtsHost
    @Override
    public void onVoicesChanged(TtsVoice[] voices) {
        print("onVoicesChanged", (Object) voices);
    }

    @Override
    public void onTtsEvent(
            int utteranceId, int eventType, int charIndex, int charLength, String error) {
        print("onTtsEvent", utteranceId, eventType, charIndex, charLength, error);
    }

    // Interface
    @Override
    public void close() {
        print("close");
    }

    @Override
    public void onConnectionError(MojoException e) {
        print("onConnectionError", e.getMessage());
    }
}
