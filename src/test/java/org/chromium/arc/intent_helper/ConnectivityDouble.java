/*
 * Robolectric shadow for ConnectivityManager that keeps the global proxy in one static field, so a
 * value set through any ConnectivityManager is visible to later gets and to tests reading
 * globalProxy directly; BroadcastTest resets it to null before each test.
 */
package org.chromium.arc.intent_helper;

import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Plays the connectivity service's global proxy, which Robolectric's stand-in does not keep. */
@Implements(ConnectivityManager.class)
public class ConnectivityDouble extends ShadowConnectivityManager {
    /**
     * null stands for no global proxy; it is shared by all instances and stays set across tests
     * until reset.
     */
    static ProxyInfo globalProxy;

    @Implementation
    protected ProxyInfo getGlobalProxy() {
        return globalProxy;
    }

    @Implementation
    protected void setGlobalProxy(ProxyInfo proxyInfo) {
        globalProxy = proxyInfo;
    }
}
