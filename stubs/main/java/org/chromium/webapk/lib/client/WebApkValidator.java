/*
 * Stand-in for the browser's WebAPK client library validator. The real one verifies a WebAPK's
 * signature against the key given to init; packages installed here carry no such signature, so this
 * one checks what PackageManager does know: init was called with a key, the package is installed
 * under the WebAPK package name prefix, and its metadata holds the start URL a WebAPK declares.
 */
package org.chromium.webapk.lib.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class WebApkValidator {
    private static final String WEBAPK_PACKAGE_PREFIX = "org.chromium.webapk.";
    private static final String START_URL_METADATA = "org.chromium.webapk.shell_apk.startUrl";

    private static byte[] sExpectedKey;

    private WebApkValidator() {}

    public static void init(byte[] expectedKey) {
        sExpectedKey = expectedKey;
    }

    public static boolean isValidWebApk(Context context, String packageName) {
        if (sExpectedKey == null || packageName == null
                || !packageName.startsWith(WEBAPK_PACKAGE_PREFIX)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getString(START_URL_METADATA) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
