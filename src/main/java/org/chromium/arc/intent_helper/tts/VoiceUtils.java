/*
 * Turns Android voices into the host's voice list and keeps them in a cache file. buildVoices
 * numbers the voices from 0 in name order, so their ids stay stable while the set is unchanged,
 * and fills the id-to-voice map that ActiveState.speak reads. The cache file holds the engine's id,
 * its label and its voices as JSON, so that a later start can publish them before an engine
 * exists; it is only used while that engine is still the default one.
 */
package org.chromium.arc.intent_helper.tts;

import android.content.Context;
import android.provider.Settings;
import android.speech.tts.Voice;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.chromium.arc.mojom.TtsVoice;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceUtils {
    private static final String TAG = "ArcTts";

    /** Receives the engine label and the voices read from the cache file. */
    interface LoadCallback {
        void onLoaded(String engineLabel, List<Voice> voices);
    }

    private VoiceUtils() {}

    /**
     * Rebuilds voiceMap and appends one TtsVoice per voice to voiceList.
     *
     * @return whether there is a voice to publish
     */
    static boolean buildVoices(String engineDisplayName, Iterable<Voice> voices,
            SparseArray<Voice> voiceMap, List<TtsVoice> voiceList) {
        final List<Voice> sorted = new ArrayList<>();
        voices.forEach(sorted::add);
        sorted.sort(Comparator.comparing(Voice::getName));

        voiceMap.clear();
        for (Voice voice : sorted) {
            final TtsVoice ttsVoice = new TtsVoice();
            ttsVoice.id = voiceMap.size();
            ttsVoice.name = voice.getName();
            ttsVoice.locale = voice.getLocale().toLanguageTag();
            ttsVoice.isNetworkConnectionRequired = voice.isNetworkConnectionRequired();
            ttsVoice.engineDisplayName = engineDisplayName;
            voiceMap.put(ttsVoice.id, voice);
            voiceList.add(ttsVoice);
        }
        return !voiceList.isEmpty();
    }

    static File getCacheFile(Context context) {
        return new File(context.getCacheDir(), "tts_voices.json");
    }

    static void saveToFile(
            File file, String engineId, String engineLabel, Iterable<Voice> voices) {
        try {
            final JSONArray voiceArray = new JSONArray();
            for (Voice voice : voices) {
                voiceArray.put(new JSONObject()
                        .put("name", voice.getName())
                        .put("locale", voice.getLocale().toLanguageTag())
                        .put("quality", voice.getQuality())
                        .put("latency", voice.getLatency())
                        .put("network", voice.isNetworkConnectionRequired())
                        .put("features", new JSONArray(voice.getFeatures())));
            }
            final JSONObject cache = new JSONObject()
                    .put("engine", engineId)
                    .put("label", engineLabel)
                    .put("voices", voiceArray);
            Files.write(file.toPath(), cache.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot write the voice cache " + file, e);
        }
    }

    /**
     * Calls onLoaded with the cached voices, or onFailure when the file cannot be read or was
     * written for another engine than the default one.
     */
    static void loadFromFile(
            Context context, File file, LoadCallback onLoaded, Runnable onFailure) {
        final String engineLabel;
        final List<Voice> voices = new ArrayList<>();
        try {
            final JSONObject cache = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            final String defaultEngine = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
            if (defaultEngine != null && !defaultEngine.equals(cache.optString("engine"))) {
                Log.i(TAG, "The voice cache is of another engine than " + defaultEngine);
                onFailure.run();
                return;
            }
            engineLabel = cache.isNull("label") ? null : cache.getString("label");
            final JSONArray voiceArray = cache.getJSONArray("voices");
            for (int i = 0; i < voiceArray.length(); i++) {
                final JSONObject voice = voiceArray.getJSONObject(i);
                final JSONArray featureArray = voice.getJSONArray("features");
                final Set<String> features = new HashSet<>();
                for (int j = 0; j < featureArray.length(); j++) {
                    features.add(featureArray.getString(j));
                }
                voices.add(new Voice(voice.getString("name"),
                        Locale.forLanguageTag(voice.getString("locale")), voice.getInt("quality"),
                        voice.getInt("latency"), voice.getBoolean("network"), features));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read the voice cache " + file, e);
            onFailure.run();
            return;
        }
        onLoaded.onLoaded(engineLabel, voices);
    }
}
