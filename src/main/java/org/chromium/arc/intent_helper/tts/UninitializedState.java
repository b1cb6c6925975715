/*
 * The state before initialization and after it failed: there is no engine and no voice list. An
 * utterance to speak starts an InitializingState that carries it, so a new engine speaks it once
 * ready. A voice refresh or a new default engine starts an InitializingState that reads voices from
 * the engine. Stop has nothing to stop.
 */
package org.chromium.arc.intent_helper.tts;

import org.chromium.arc.mojom.TtsUtterance;

public class UninitializedState implements ArcTtsInstance.State {
    /** Cache mode of the InitializingState started here: save to the cache, never load from it. */
    private static final int CACHE_MODE_SAVE = 2;

    private final ArcTtsInstance mInstance;

    UninitializedState(final ArcTtsInstance instance) {
        mInstance = instance;
    }

    @Override
    public void speak(final TtsUtterance utterance) {
        mInstance.setState(new InitializingState(mInstance, utterance, CACHE_MODE_SAVE));
    }

    @Override
    public void stop() {}

    @Override
    public void refreshVoices() {
        mInstance.setState(new InitializingState(mInstance, CACHE_MODE_SAVE));
    }

    @Override
    public void onDefaultEngineChanged() {
        mInstance.setState(new InitializingState(mInstance, CACHE_MODE_SAVE));
    }
}
