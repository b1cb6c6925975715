/* Stand-in for the generated Mojo interface arc.mojom.TtsInstance: the host's text-to-speech calls. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

public interface TtsInstance extends Interface {
    interface InitResponse {
        void call();
    }

    void init(TtsHost host, InitResponse callback);

    void speak(TtsUtterance utterance);

    void stop();

    void refreshVoices();
}
