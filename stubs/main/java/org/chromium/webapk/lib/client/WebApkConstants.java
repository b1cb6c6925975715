/*
 * Stand-in for the browser's WebAPK client library constants. PUBLIC_KEY names the key WebAPKs are
 * checked against; this stand-in's key is a placeholder, not the browser's.
 */
package org.chromium.webapk.lib.client;

public final class WebApkConstants {
    public static final byte[] PUBLIC_KEY = "stand-in WebAPK key".getBytes();

    private WebApkConstants() {}
}
