/*
 * Stand-in for the generated Mojo interface arc.mojom.IntentHelperHost: the calls Android's
 * intent helper makes on the host (the browser side).
 */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;
import org.chromium.url.mojom.Url;

/**
 * Host-side intent helper calls as plain methods; unlike generated Mojo bindings, there is no
 * Proxy type, and MANAGER carries no interface name or version.
 */
public interface IntentHelperHost extends Interface {
    Manager<IntentHelperHost> MANAGER = new Manager<>();

    interface IsChromeAppEnabledResponse {
        void call(boolean enabled);
    }

    interface OnOpenCustomTabResponse {
        void call(CustomTabSession session);
    }

    void onIconInvalidated(String packageName);

    void onIntentFiltersUpdated(IntentFilter[] filters);

    void onIntentFiltersUpdatedForPackage(String packageName, IntentFilter[] filters);

    void onSupportedLinksChanged(
            SupportedLinksPackage[] supported, SupportedLinksPackage[] unsupported, int reason);

    void onAndroidSettingChange(int settingType, boolean enabled);

    void onOpenUrl(String url);

    void onOpenWebApp(String url);

    void onOpenAppWithIntent(Url startUrl, LaunchIntent intent);

    void onOpenChromePage(int page);

    void onOpenDownloads();

    void openWallpaperPicker();

    void openVolumeControl();

    void closeCameraApp();

    void onOpenGlobalActions();

    void onCloseSystemDialogs();

    void launchCameraApp(int requestId, int mode, boolean isCapture, boolean isSelfie,
            boolean isSecure, int taskId);

    void factoryResetArc();

    void isChromeAppEnabled(int app, IsChromeAppEnabledResponse callback);

    void onOpenCustomTab(String url, int taskId, OnOpenCustomTabResponse callback);
}
