/*
 * Stand-in for the generated Mojo interface arc.mojom.ArcBridgeHost: the host's end of the bridge,
 * to which Android hands its instances.
 */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

public interface ArcBridgeHost extends Interface {
    void onIntentHelperInstanceReady(IntentHelperInstance instance);

    void onBackupSettingsInstanceReady(BackupSettingsInstance instance);

    void onTtsInstanceReady(TtsInstance instance);
}
