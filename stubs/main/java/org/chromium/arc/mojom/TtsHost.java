/* Stand-in for the generated Mojo interface arc.mojom.TtsHost: text-to-speech news for the host. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

public interface TtsHost extends Interface {
    Manager<TtsHost> MANAGER = new Manager<>();

    void onVoicesChanged(TtsVoice[] voices);

    void onTtsEvent(int utteranceId, int eventType, int charIndex, int charLength, String error);
}
