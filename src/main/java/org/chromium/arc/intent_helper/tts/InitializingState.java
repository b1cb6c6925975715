/*
 * Starts a TextToSpeech engine, publishes its voices, then hands off to ActiveState or
 * PendingState. init either loads voices from a cache file on the background executor or creates
 * an engine. When an engine is created, its init callback polls for voices with doubling delays.
 * Both paths end in onEngineInitialized, which dispatches the voice list to the host. It then
 * moves to ActiveState if an utterance is waiting or accessibility is on; otherwise it shuts the
 * engine down and waits in PendingState. speak and stop only set or clear the pending utterance.
 * mInited is set by init and cleared by release, so callbacks that arrive after the state is
 * replaced do nothing.
 */
package org.chromium.arc.intent_helper.tts;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.annotations.VisibleForTesting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.chromium.arc.mojom.TtsUtterance;
import org.chromium.arc.mojom.TtsVoice;

public class InitializingState implements ArcTtsInstance.State {
    // Marks that TTS is successfully initialized from the cache file.
    @VisibleForTesting
    static final String INITIALIZED_FROM_CACHE_PROPERTY =
            "ro.vendor.arc.tts.initialized_from_cache";

    private final ArcTtsInstance mInstance;
    private final int mGetVoiceMaxDelayMs;
    private final int mGetVoiceBaseIntervalMs;
    /**
     * Bit 1 allows loading voices from the cache file and bit 2 allows saving them; 3 allows both.
     */
    private final int mCacheMode;
    private TextToSpeech mTextToSpeech;
    private TtsUtterance mPendingUtterance;
    /**
     * The last retry delay in ms; zero means no retry has been scheduled yet.
     */
    private int mLastGetVoiceDelay = 0;
    private boolean mInited = false;
    private final SystemPropertiesWrapper mSystemProperties;

    protected InitializingState(final ArcTtsInstance instance, final TtsUtterance utterance,
            final int getVoiceMaxDelayMs, final int getVoiceBaseIntervalMs, final int cacheMode,
            final SystemPropertiesWrapper systemProperties) {
        mInstance = instance;
        mPendingUtterance = utterance;
        mGetVoiceMaxDelayMs = getVoiceMaxDelayMs;
        mGetVoiceBaseIntervalMs = getVoiceBaseIntervalMs;
        mCacheMode = cacheMode;
        mSystemProperties = systemProperties;
    }

    public InitializingState(final ArcTtsInstance instance, final int cacheMode) {
        this(instance, null, cacheMode);
    }

    public InitializingState(final ArcTtsInstance instance, final TtsUtterance utterance,
            final int cacheMode) {
        // 64 sec
        this(instance, utterance, 64 * 1000, 1 * 1000, cacheMode);
    }

    protected InitializingState(final ArcTtsInstance instance, final TtsUtterance utterance,
            final int getVoiceMaxDelayMs, final int getVoiceBaseIntervalMs, final int cacheMode) {
        this(instance, utterance, getVoiceMaxDelayMs, getVoiceBaseIntervalMs, cacheMode,
                defaultSystemProperties());
    }

    @Override
    public void init() {
        mInited = true;
        if (!shouldLoadFromCache()) {
            initFromEngine();
            return;
        }

        mInstance.getBackgroundExecutor().execute(() -> loadFromCache());
    }

    @Override
    public void release() {
        mInited = false;
    }

    // Cache mode bit 1: load from cache.
    private boolean shouldLoadFromCache() {
        // The cache is skipped when an utterance is pending or accessibility is on, because
        // ActiveState then needs a live engine.
        return (mCacheMode & 1) != 0 && !shouldMoveToActiveState();
    }

    // Cache mode bit 2: save to cache.
    private boolean shouldSaveToCache() {
        return (mCacheMode & 2) != 0;
    }

    @Override
    public void refreshVoices() {}

    private void getVoicesFromEngine() {
        // A retry still queued after this state was released, and its engine closed, does nothing.
        if (!mInited) {
            return;
        }
        final Set<Voice> voices = mTextToSpeech.getVoices();
        if (voices == null || voices.isEmpty()) {
            // With the defaults, the retries wait 1, 2, 4, 8, 16, 32, 64 and then 128 s. The state
            // gives up only when the check after the 128 s wait still finds no voices, because
            // only then does the delay exceed the 64 s cap.
            if (mLastGetVoiceDelay > mGetVoiceMaxDelayMs) {
                Log.d("ArcTts", "No voice is available.");
                exitToUninitializedState();
            } else {
                mLastGetVoiceDelay =
                        (mLastGetVoiceDelay == 0 ? mGetVoiceBaseIntervalMs : mLastGetVoiceDelay * 2);
                Handler.getMain().postDelayed(
                        () -> this.getVoicesFromEngine(), mLastGetVoiceDelay);
            }
            return;
        }

        final String engineId = mTextToSpeech.getDefaultEngine();
        final String engineLabel = getDefaultEngineLabel();

        if (shouldSaveToCache()) {
            // The cache is written on the background executor, while the voices are published
            // right away on this thread.
            mInstance.getBackgroundExecutor().execute(() -> saveToCache(engineId, engineLabel, voices));
        }

        onEngineInitialized(engineLabel, voices);
    }

    private void initFromEngine() {
        // Stops a fallback posted by loadFromCache from creating an engine after this state was
        // released.
        if (!mInited) {
            return;
        }
        // The init result is reposted to the main handler, so voice polling runs on the same
        // thread as this state's other work.
        mTextToSpeech = createTextToSpeech(mInstance.getContext().getApplicationContext(), status -> Handler.getMain().post(() -> {
            if (status != TextToSpeech.SUCCESS) {
                exitToUninitializedState();
                return;
            }
            getVoicesFromEngine();
        }));
    }

    private void loadFromCache() {
        File cacheFile = VoiceUtils.getCacheFile(mInstance.getContext());
        if (!cacheFile.exists()) {
            Handler.getMain().post(this::initFromEngine);
            return;
        }
        // On success the cached voices are published on the main thread. If loading fails, the
        // failure callback falls back to creating an engine, as a missing file does.
        VoiceUtils.loadFromFile(mInstance.getContext(), cacheFile,
                (engineLabel, voices) -> {
                    // Properties whose names start with ro. can be set only once, so the property
                    // is written only while it is still empty.
                    if (mSystemProperties.get(INITIALIZED_FROM_CACHE_PROPERTY).isEmpty()) {
                        mSystemProperties.set(INITIALIZED_FROM_CACHE_PROPERTY, "1");
                    }
                    Handler.getMain().post(() -> this.onEngineInitialized(engineLabel, voices));
                }, () -> Handler.getMain().post(this::initFromEngine));
    }

    private void saveToCache(final String engineId, final String engineLabel,
            final Iterable<Voice> voices) {
        VoiceUtils.saveToFile(
                VoiceUtils.getCacheFile(mInstance.getContext()), engineId, engineLabel, voices);
    }

    @VisibleForTesting
    protected TextToSpeech createTextToSpeech(
            final Context context, final TextToSpeech.OnInitListener listener) {
        return new TextToSpeech(context, listener);
    }

    @Override
    public void speak(final TtsUtterance utterance) {
        mPendingUtterance = utterance;
    }

    @Override
    public void stop() {
        mPendingUtterance = null;
    }

    @Override
    public void onDefaultEngineChanged() {
        // Restarts with cache mode 2, which skips reading the cache but still saves the new
        // engine's voices; a waiting utterance moves on to the new state.
        close();
        // Restart to migrate to the new default engine.
        mInstance.setState(new InitializingState(mInstance, mPendingUtterance, 2));
    }

    private void onEngineInitialized(final String engineLabel, final Iterable<Voice> voices) {
        if (!mInited) {
            return;
        }
        final SparseArray<Voice> voiceMap = mInstance.getVoiceIdToAndroidVoiceMap();
        final List<TtsVoice> voiceList = new ArrayList<>();
        if (VoiceUtils.buildVoices(engineLabel, voices, voiceMap, voiceList)) {
            mInstance.dispatchVoiceChanged(voiceList.toArray(new TtsVoice[voiceList.size()]));
        }
        if (shouldMoveToActiveState()) {
            // After a cache load no engine exists yet, so one is created, and this method runs
            // again once its voices arrive.
            if (mTextToSpeech == null) {
                initFromEngine();
            } else {
                final ActiveState activeState = new ActiveState(mInstance, mTextToSpeech);
                mInstance.setState(activeState);
                // An utterance recorded during initialization is spoken right away through the new
                // state.
                if (mPendingUtterance != null) {
                    activeState.speak(mPendingUtterance);
                }
            }
        } else {
            // With nothing to speak and accessibility off, the engine is shut down before the
            // instance waits in PendingState.
            close();
            mInstance.setState(new PendingState(mInstance));
        }
    }

    private boolean shouldMoveToActiveState() {
        return mPendingUtterance != null
                || isAccessibilityEnabled(mInstance.getContext().getApplicationContext());
    }

    private void exitToUninitializedState() {
        // A waiting utterance is reported as event 3, so the host gets an outcome for it.
        if (mPendingUtterance != null) {
            // Event type 3: interrupted.
            mInstance.dispatchTtsEvent(
                    mPendingUtterance.utteranceId, 3, 0, -1, "");
        }
        close();
        // An empty voice list tells the host that no voices are available.
        mInstance.dispatchVoiceChanged(new TtsVoice[0]);
        mInstance.setState(new UninitializedState(mInstance));
    }

    private String getDefaultEngineLabel() {
        final String engineId = mTextToSpeech.getDefaultEngine();
        if (engineId == null) {
            return null;
        }

        // Returns the label of the engine whose name matches the default ID, or null when no
        // engine matches.
        for (TextToSpeech.EngineInfo info : mTextToSpeech.getEngines()) {
            if (engineId.equals(info.name)) {
                return info.label;
            }
        }
        return null;
    }

    private static boolean isAccessibilityEnabled(final Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(),
                           Settings.Secure.ACCESSIBILITY_ENABLED)
                    == 1;
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting is treated as accessibility being off.
            Log.e("ArcTts", "Failed to get ACCESSIBILITY_ENABLED value", e);
            return false;
        }
    }

    private void close() {
        // Clearing the field afterwards means a second call does nothing.
        if (mTextToSpeech == null) {
            return;
        }
        mTextToSpeech.shutdown();
        mTextToSpeech = null;
    }

    @VisibleForTesting
    interface SystemPropertiesWrapper {
        String get(String key);

        void set(String key, String value);
    }

    private static SystemPropertiesWrapper defaultSystemProperties() {
        return new SystemPropertiesWrapper() {
            @Override
            public String get(String key) {
                return SystemProperties.get(key);
            }

            @Override
            public void set(String key, String value) {
                SystemProperties.set(key, value);
            }
        };
    }
}
