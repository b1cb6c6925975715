/* Stand-in for the bridge library's ArcService: what a service asking for the bridge is told. */
package org.chromium.arc.bridge;

import org.chromium.arc.mojom.ArcBridgeHost;

public interface ArcService {
    void onBridgeReady(ArcBridgeHost bridge);

    void onBridgeVersionMismatch(int version);
}
