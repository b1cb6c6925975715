/*
 * Stand-in for the generated Mojo interface arc.mojom.IntentHelperInstance: the calls the host
 * makes on Android's intent helper, each answer given through its Response callback.
 */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

/**
 * Android-side intent helper calls the host makes, each reply through its Response callback;
 * unlike the generated Mojo bindings, it declares no MANAGER and no Proxy type.
 */
public interface IntentHelperInstance extends Interface {
    interface InitResponse {
        void call();
    }

    interface RequestActivityIconsResponse {
        void call(ActivityIcon[] icons);
    }

    interface RequestIntentHandlerListResponse {
        void call(IntentHandlerInfo[] handlers);
    }

    interface RequestUrlHandlerListResponse {
        void call(IntentHandlerInfo[] handlers);
    }

    interface RequestUrlListHandlerListResponse {
        void call(IntentHandlerInfo[] handlers);
    }

    interface RequestTextSelectionActionsResponse {
        void call(TextSelectionAction[] actions);
    }

    interface HandleCameraResultResponse {
        void call(boolean success);
    }

    void init(IntentHelperHost host, InitResponse callback);

    void requestActivityIcons(
            ActivityName[] activities, int scaleMultiplier, RequestActivityIconsResponse callback);

    void requestIntentHandlerList(IntentInfo intent, RequestIntentHandlerListResponse callback);

    void requestUrlHandlerList(String url, RequestUrlHandlerListResponse callback);

    void requestUrlListHandlerList(
            UrlWithMimeType[] urls, RequestUrlListHandlerListResponse callback);

    void handleIntent(IntentInfo intent, ActivityName activity);

    void handleIntentWithWindowInfo(IntentInfo intent, ActivityName activity, WindowInfo window);

    void handleUrl(String url, String packageName);

    void addPreferredPackage(String packageName);

    void setVerifiedLinks(String[] packageNames, boolean allowed);

    void requestDomainVerificationStatusUpdate();

    void sendBroadcast(String action, String packageName, String className, String extras);

    void requestTextSelectionActions(
            String text, int scaleMultiplier, RequestTextSelectionActionsResponse callback);

    void handleCameraResult(
            int intentId, int action, byte[] data, HandleCameraResultResponse callback);

    void setCaptionStyle(CaptionStyle style);

    void enableAccessibilityFeatures(AccessibilityFeatures features);
}
