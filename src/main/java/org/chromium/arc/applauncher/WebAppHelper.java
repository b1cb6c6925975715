/*
 * Decides whether a package is a web-app APK. It accepts either a web-only TWA or anything
 * WebApkValidator accepts. A web-only TWA is recognised by a manifest URL in its application
 * metadata plus a raw manifest resource. The TWA check runs first, so WebApkValidator is consulted
 * only when that check fails.
 */
package org.chromium.arc.applauncher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.android.internal.annotations.VisibleForTesting;

import java.util.Optional;

import org.chromium.webapk.lib.client.WebApkValidator;

/** WebAppHelper contains utilities to interact with web apps. */
public class WebAppHelper {
    @VisibleForTesting
    static final String WEB_APP_RAW_RESOURCE_MANIFEST_JSON = "web_app_manifest";
    @VisibleForTesting
    static final String WEB_APP_MANIFEST_URL_KEY = "web_manifest_url";

    /**
     * Returns whether all verification passes for the given web app APK.
     *
     * @param packageName name of the package to verify
     */
    public static boolean isValidWebAppApk(Context context, String packageName) {
        return isValidWebOnlyTwa(context, packageName)
                || WebApkValidator.isValidWebApk(context, packageName);
    }

    public static boolean isValidWebOnlyTwa(Context context, String packageName) {
        try {
            // getWebOnlyTwaManifestUrl catches its own NameNotFoundException. The catch below
            // therefore covers only getResourcesForApplication, for example when a package is
            // removed between the two calls.
            if (!getWebOnlyTwaManifestUrl(context.getPackageManager(), packageName).isPresent()) {
                return false;
            }
            // The raw resource is looked up by name, and a missing one yields Resources.ID_NULL.
            // An app that has only the metadata key therefore fails.
            return context.getPackageManager()
                           .getResourcesForApplication(packageName)
                           .getIdentifier(WEB_APP_RAW_RESOURCE_MANIFEST_JSON, "raw", packageName)
                    != Resources.ID_NULL;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    private static Optional<String> getWebOnlyTwaManifestUrl(
            PackageManager pm, String packageName) {
        try {
            // Each map step turns a null into an empty Optional: no ApplicationInfo, no metadata
            // Bundle, or no string under the key.
            return Optional.ofNullable(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA))
                    .map(appInfo -> appInfo.metaData)
                    .map(appInfoBundle -> appInfoBundle.getString(WEB_APP_MANIFEST_URL_KEY));
        } catch (PackageManager.NameNotFoundException e) {
            return Optional.empty();
        }
    }

    @VisibleForTesting
    static void setCertificateFingerprintForTest(String testCertificate) {}
}
