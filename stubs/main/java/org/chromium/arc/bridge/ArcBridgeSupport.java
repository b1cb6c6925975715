/*
 * Stand-in for the bridge library's ArcBridgeSupport. The real one opens a Mojo pipe to the host;
 * this one hands out the in-process StandInHost instead: requestArcBridgeProxyAsync posts
 * onBridgeReady on the main looper, or onBridgeVersionMismatch when the host's version is below
 * the one asked for, and buildThreadSafeProxy hands back the given host with that version.
 */
package org.chromium.arc.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.mojo.bindings.Interface;

public class ArcBridgeSupport {
    private static ArcBridgeSupport sInstance;

    private final ArcBridgeHost mHost;

    /** Receives the host proxy and the host's interface version. */
    public interface ProxyCallback<I extends Interface> {
        void onProxyReady(I proxy, Integer version);
    }

    public ArcBridgeSupport(ArcBridgeHost host) {
        mHost = host;
    }

    public static synchronized ArcBridgeSupport getInstance() {
        if (sInstance == null) {
            sInstance = new ArcBridgeSupport(new StandInHost());
        }
        return sInstance;
    }

    public void requestArcBridgeProxyAsync(Context context, ArcService service, int minVersion) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInHost.VERSION < minVersion) {
                service.onBridgeVersionMismatch(StandInHost.VERSION);
            } else {
                service.onBridgeReady(mHost);
            }
        });
    }

    public static <I extends Interface> void buildThreadSafeProxy(I host,
            Interface.Manager<I> manager, Interface owner, ProxyCallback<I> callback) {
        callback.onProxyReady(host, StandInHost.VERSION);
    }
}
