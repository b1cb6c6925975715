/*
 * Receives TTS requests from the host over Mojo and delegates them to a replaceable State, which
 * starts as UninitializedState. init stores the host through a thread-safe proxy, posts a switch
 * to InitializingState and watches the default-synthesizer setting. speak, stop, refreshVoices and
 * setting changes all reach the state on the main looper. The states report back through
 * dispatchVoiceChanged and dispatchTtsEvent. Both send to the host under the instance lock and
 * drop messages once the host is gone.
 */
package org.chromium.arc.intent_helper.tts;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.Voice;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;

import java.util.concurrent.ExecutorService;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.TtsHost;
import org.chromium.arc.mojom.TtsInstance;
import org.chromium.arc.mojom.TtsUtterance;
import org.chromium.arc.mojom.TtsVoice;
import org.chromium.mojo.system.MojoException;

/** Handles IPCs from ARC to manage TTS in Android. */
public class ArcTtsInstance implements TtsInstance {
    private static final Uri DEFAULT_SYNTH =
            Settings.Secure.getUriFor(Settings.Secure.TTS_DEFAULT_SYNTH);

    private final Context mContext;
    private final ExecutorService mBackgroundExecutor;
    /**
     * Shared with the states: buildVoices fills it, and ActiveState.speak looks up voices in it by
     * the host's voice ID.
     */
    private final SparseArray<Voice> mIdToAndroidVoice = new SparseArray<>();
    private State mState = new UninitializedState(this);

    @GuardedBy("this")
    private TtsHost mHost;

    public ArcTtsInstance(final Context context, final ExecutorService backgroundExecutor) {
        mContext = context;
        mBackgroundExecutor = backgroundExecutor;
    }

    @Override
    // mHost should be protected by a lock.
    public void close() {
        Log.i("ArcTts", "Mojo connection closed");
        synchronized (this) {
            mHost = null;
        }
    }

    @Override
    // mHost should be protected by a lock.
    public void onConnectionError(final MojoException e) {
        Log.e("ArcTts", "Mojo connection error", e);
        close();
    }

    @Override
    // mHost field should be protected by a lock.
    public void init(final TtsHost host, final InitResponse callback) {
        Log.i("ArcTts", "Host init.");
        // The callback receives a host and an interface version. The overload below stores that
        // host and starts initialization.
        ArcBridgeSupport.buildThreadSafeProxy(host, TtsHost.MANAGER, this,
                (h, version) -> init(h, version.intValue(), callback));
    }

    @VisibleForTesting
    void init(final TtsHost host, int interfaceVersion, final InitResponse callback) {
        synchronized (this) {
            mHost = host;
        }
        // The host is acknowledged before initialization is posted. Cache mode 3 lets the new
        // state both load voices from the cache file and save them to it.
        callback.call();
        Handler.getMain().post(() -> setState(new InitializingState(this, 3)));
        // The observer's handler uses the main looper, the same thread that runs the posted state
        // calls.
        mContext.getContentResolver().registerContentObserver(DEFAULT_SYNTH, /* notifyForDescendants */
                false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        mState.onDefaultEngineChanged();
                    }
                });
    }

    @Override
    public void speak(final TtsUtterance utterance) {
        Handler.getMain().post(() -> mState.speak(utterance));
    }

    @Override
    public void stop() {
        Handler.getMain().post(() -> mState.stop());
    }

    @Override
    public void refreshVoices() {
        Handler.getMain().post(() -> mState.refreshVoices());
    }

    public SparseArray<Voice> getVoiceIdToAndroidVoiceMap() {
        return mIdToAndroidVoice;
    }

    public Context getContext() {
        return mContext;
    }

    public interface State {
        default void init() {}

        void speak(TtsUtterance utterance);

        void stop();

        void refreshVoices();

        void onDefaultEngineChanged();

        default void release() {}
    }

    public void setState(final State state) {
        // The outgoing state is released before the new one is installed and initialized. This
        // lets InitializingState ignore callbacks that arrive after it has been replaced.
        if (mState != null) {
            mState.release();
        }
        mState = state;
        state.init();
    }

    public void dispatchVoiceChanged(TtsVoice[] voices) {
        synchronized (this) {
            // A null host means close has run or init has not yet stored one; the message is
            // logged and dropped.
            if (mHost == null) {
                Log.e("ArcTts", "Cannot dispatch voices changed. Host is not available.");
                return;
            }
            mHost.onVoicesChanged(voices);
        }
    }

    public void dispatchTtsEvent(
            int utteranceId, int eventType, int charIndex, int charLength, String errorMessage) {
        synchronized (this) {
            if (mHost == null) {
                Log.e("ArcTts", "Cannot dispatch event. Host is not available.");
                return;
            }
            mHost.onTtsEvent(utteranceId, eventType, charIndex, charLength, errorMessage);
        }
    }

    public ExecutorService getBackgroundExecutor() {
        return mBackgroundExecutor;
    }
}
