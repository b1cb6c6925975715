/*
 * Speaks utterances once a TextToSpeech engine is ready. speak picks the voice mapped from the
 * utterance's voice ID, falling back to the engine default. It then records the utterance as
 * current and speaks it under its ID converted to a string. Engine progress callbacks are turned
 * into numeric event types and sent to the host through ArcTtsInstance.dispatchTtsEvent. The
 * current-utterance fields are shared between the caller and the engine's callbacks, so they are
 * guarded by this. A default-engine change shuts the engine down and hands control to a new
 * InitializingState.
 */
package org.chromium.arc.intent_helper.tts;

import android.speech.tts.TextToSpeech;
import android.speech.tts.TtsEngines;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.chromium.arc.mojom.TtsUtterance;
import org.chromium.arc.mojom.TtsVoice;

public class ActiveState implements ArcTtsInstance.State {
    private final TextToSpeech mTextToSpeech;
    private final ArcTtsInstance mInstance;

    /**
     * Zero marks that no utterance is current; stop resets the field to zero.
     */
    @GuardedBy("this")
    private int mCurrentUtteranceId = 0;

    @GuardedBy("this")
    private String mCurrentUtterance;

    ActiveState(final ArcTtsInstance instance, final TextToSpeech textToSpeech) {
        mInstance = instance;
        mTextToSpeech = textToSpeech;
        // Event types: 0 start, 1 end, 2 cancel, 3 interrupted, 4 word.
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                onTtsEvent(utteranceId, 0);
            }

            @Override
            public void onDone(String utteranceId) {
                onTtsEvent(utteranceId, 1);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                if (interrupted) {
                    // An interrupted stop is reported as type 2, and a stop that was not
                    // interrupted is reported as type 1.
                    onTtsEvent(utteranceId, 2);
                } else {
                    onTtsEvent(utteranceId, 1);
                }
            }

            @Override
            public void onError(String utteranceId) {
                onTtsEvent(utteranceId, 3);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                onTtsEvent(utteranceId, 3);
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                // The engine reports an end offset, but the host expects a length; for example,
                // start 4 and end 9 are sent as index 4 and length 5.
                onTtsEvent(utteranceId, 4, start, end - start);
            }
        });
    }

    @Override
    public void speak(final TtsUtterance utterance) {
        Voice v = mInstance.getVoiceIdToAndroidVoiceMap().get(utterance.voiceId);
        if (v == null) {
            v = mTextToSpeech.getDefaultVoice();
        }
        // setVoice is skipped when the chosen voice already matches the engine's voice. If neither
        // the map nor the engine yields a voice, the engine keeps its current one.
        if (v != null && !v.equals(mTextToSpeech.getVoice())) {
            mTextToSpeech.setVoice(v);
        }

        synchronized (this) {
            mCurrentUtterance = utterance.text;
            mCurrentUtteranceId = utterance.utteranceId;
        }
        mTextToSpeech.setSpeechRate((float) utterance.rate);
        mTextToSpeech.setPitch((float) utterance.pitch);
        // QUEUE_FLUSH drops anything still queued, so each speak replaces the previous utterance.
        mTextToSpeech.speak(
                utterance.text, TextToSpeech.QUEUE_FLUSH, null, Integer.toString(utterance.utteranceId));
    }

    @Override
    public void stop() {
        mTextToSpeech.stop();
        synchronized (this) {
            mCurrentUtteranceId = 0;
            mCurrentUtterance = null;
        }
    }

    @Override
    public void onDefaultEngineChanged() {
        // The engine is shut down before the new state takes over. Cache mode 2 saves to the cache
        // but never loads from it, so the new state reads voices from the new engine.
        mTextToSpeech.shutdown();
        // Move to InitializingState to migrate to the new default engine.
        mInstance.setState(new InitializingState(mInstance, 2));
    }

    @Override
    public void refreshVoices() {
        final TextToSpeech.EngineInfo engine =
                new TtsEngines(mInstance.getContext()).getEngineInfo(mTextToSpeech.getCurrentEngine());
        final String engineDisplayName = engine == null ? null : engine.label;
        final SparseArray<Voice> voiceMap = mInstance.getVoiceIdToAndroidVoiceMap();
        final Set<Voice> voices = mTextToSpeech.getVoices();
        if (voices == null) {
            Log.w("ArcTts", "ActiveState#refreshVoices failed because TextToSpeech.getVoices() returns null.");
            return;
        }
        final List<TtsVoice> voiceList = new ArrayList<>();
        // The voices are dispatched and cached only when buildVoices returns true. The file write
        // runs on the background executor instead of the calling thread.
        if (VoiceUtils.buildVoices(engineDisplayName, voices, voiceMap, voiceList)) {
            mInstance.dispatchVoiceChanged(voiceList.toArray(new TtsVoice[voiceList.size()]));
            mInstance.getBackgroundExecutor().execute(
                    () -> VoiceUtils.saveToFile(VoiceUtils.getCacheFile(mInstance.getContext()),
                            mTextToSpeech.getCurrentEngine(), engineDisplayName, voices));
        }
    }

    private void onTtsEvent(final String utteranceId, final int eventType) {
        onTtsEvent(utteranceId, eventType, 0 /* charIndex */, -1 /* charLength */);
    }

    private void onTtsEvent(final String utteranceId, final int eventType, final int charIndex,
            final int charLength) {
        // speak passes the integer utterance ID as a string, so parsing it here recovers the
        // host's ID.
        final int utteranceInt = Integer.parseInt(utteranceId);

        final int index;
        synchronized (this) {
            // An end event for the current utterance reports the full text length as its index;
            // for "hello world" that is 11. All other events keep the index they were given.
            index = utteranceInt == mCurrentUtteranceId && eventType == 1
                    ? mCurrentUtterance.length()
                    : charIndex;
        }
        mInstance.dispatchTtsEvent(
                utteranceInt, eventType, index, charLength, "");
    }
}
