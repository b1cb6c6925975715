/*
 * The state after the voices were published while nothing needs an engine: the engine is shut down
 * to save resources. It waits like UninitializedState, which it extends: speaking starts a new
 * engine that speaks the utterance, and a voice refresh or a new default engine publishes the
 * engine's voices again.
 */
package org.chromium.arc.intent_helper.tts;

public class PendingState extends UninitializedState {
    PendingState(final ArcTtsInstance instance) {
        super(instance);
    }
}
