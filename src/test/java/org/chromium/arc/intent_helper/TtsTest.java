/*
 * Drives the app's text-to-speech instance under Robolectric, with ShadowTextToSpeech playing the
 * engine and `host` recording what the instance sends to the host. Every test except the
 * empty-voice one registers two voices in beforeCreate. engineReady waits until the app has made a
 * live engine and then completes that engine's init, so each step that makes the app create an
 * engine must be followed by it. The tests check several things: the voice list the host receives,
 * that a waiting utterance is spoken by a newly chosen default engine, how progress callbacks
 * become host events, that stop and refresh reach the engine, and that voices cached on disk reach
 * a fresh instance.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import org.chromium.arc.intent_helper.tts.ArcTtsInstance;
import org.chromium.arc.mojom.TtsHost;
import org.chromium.arc.mojom.TtsUtterance;
import org.chromium.arc.mojom.TtsVoice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 25: the host's text-to-speech instance. */
public class TtsTest extends ServiceTestBase {
    /**
     * BRUNO is added before ALICE, yet the host gets alice as id 0 and bruno as id 1, so expected
     * strings follow the instance's ordering, not the order of addVoice.
     */
    private static final Voice ALICE =
            new Voice("alice", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of());
    private static final Voice BRUNO =
            new Voice("bruno", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Set.of());

    /**
     * Lets beforeCreate see which test is about to run.
     */
    @Rule
    public final TestName mTest = new TestName();

    @Override
    void beforeCreate() {
        // The empty-list test gets no voices, so its engine reports none.
        if (!mTest.getMethodName().equals("engineWithoutVoicesGivesTheHostAnEmptyList")) {
            ShadowTextToSpeech.addVoice(BRUNO);
            ShadowTextToSpeech.addVoice(ALICE);
        }
    }

    /** Plays the engine: waits for the app to create it, then reports it ready. */
    private ShadowTextToSpeech engineReady(int engines) throws Exception {
        // `engines` is the number of onVoicesChanged reports the host should have once this engine
        // is ready. The wait passes only while fewer have arrived. For example, engineReady(2)
        // after one report waits for the live engine that has not reported yet.
        final int[] seen = {0};
        StartCommandTest.waitFor(() -> {
            final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // A shut-down engine stays the last instance until the app makes another, so it is
            // excluded here.
            return tts != null && !shadowOf(tts).isShutdown()
                    && host.calls("onVoicesChanged").size() < engines;
        });
        final ShadowTextToSpeech engine =
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is completed by hand with SUCCESS. idle() then runs what the app posts in answer.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return engine;
    }

    /**
     * Formats each voice as "id name locale networkRequired;". For example, ALICE at id 0 gives "0
     * alice en-US false;".
     */
    private static String describe(TtsVoice[] voices) {
        final StringBuilder text = new StringBuilder();
        for (TtsVoice voice : voices) {
            text.append(voice.id).append(' ').append(voice.name).append(' ').append(voice.locale)
                    .append(' ').append(voice.isNetworkConnectionRequired).append(';');
        }
        return text.toString();
    }

    /**
     * Rate and pitch are neutral. voiceId refers to the ids sent to the host, so 1 means bruno.
     */
    private static TtsUtterance utterance(int id, String text, int voiceId) {
        final TtsUtterance utterance = new TtsUtterance();
        utterance.utteranceId = id;
        utterance.text = text;
        utterance.rate = 1.0;
        utterance.pitch = 1.0;
        utterance.voiceId = voiceId;
        return utterance;
    }

    @Test
    public void voicesReachTheHostAndSpeechReportsItsEvents() throws Exception {
        final ShadowTextToSpeech first = engineReady(1);
        assertEquals("0 alice en-US false;1 bruno fr-FR true;",
                describe((TtsVoice[]) host.last("onVoicesChanged")[0]));
        // Once voices are reported and nothing is waiting to be spoken, the instance shuts the
        // engine down. A later speak therefore needs a new engine.
        assertTrue("no utterance waits, so the engine is shut down", first.isShutdown());

        host.tts.speak(utterance(7, "hello world", 1));
        idle();
        // A new default engine while the utterance waits: the new engine speaks it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH,
                "com.example.first");
        idle();
        // 2, because the first engine's report is already counted.
        final ShadowTextToSpeech engine = engineReady(2);
        assertEquals("hello world", engine.getLastSpokenText());
        // Voice id 1 from the utterance resolved to BRUNO.
        assertEquals(BRUNO, engine.getCurrentVoice());

        // Robolectric's engine reports the start and end of its own speech; these are the host's.
        host.clear();
        // The host was just cleared, so only the events from the calls below are counted.
        final UtteranceProgressListener events = engine.getUtteranceProgressListener();
        events.onStart("7");
        events.onRangeStart("7", 6, 11, 0);
        events.onDone("7");
        events.onError("7", TextToSpeech.ERROR_SYNTHESIS);
        // Each tuple is utteranceId, eventType, charIndex, charLength. The range 6 to 11 gives
        // index 6 and length 11 - 6 = 5. onDone carries index 11, the end of the last range. Start
        // and done give length -1.
        assertEquals(Arrays.asList("7 0 0 -1", "7 4 6 5", "7 1 11 -1", "7 3 0 -1"),
                host.calls("onTtsEvent").stream()
                        .map(a -> a[0] + " " + a[1] + " " + a[2] + " " + a[3])
                        .collect(java.util.stream.Collectors.toList()));

        host.tts.stop();
        idle();
        assertTrue(engine.isStopped());

        host.tts.refreshVoices();
        idle();
        // The host was cleared before the events, so this single report is the one the refresh
        // sent.
        assertEquals(1, host.calls("onVoicesChanged").size());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH,
                "com.example.tts");
        idle();
        // Switching the default engine shuts the current one down even with no utterance waiting.
        assertTrue("a new default engine replaces the engine", engine.isShutdown());
    }

    @Test
    public void cachedVoicesArePublishedBeforeAnEngineExists() throws Exception {
        engineReady(1);
        // The first ready engine makes the instance write its voices to this cache file.
        StartCommandTest.waitFor(() -> new java.io.File(app.getCacheDir(), "tts_voices.json").exists());
        final HostDouble later = new HostDouble();

        // This second instance has its own executor and host and no engine of its own. Its voice
        // report must come from the cached file, and it marks that in the system property.
        new ArcTtsInstance(app, Executors.newSingleThreadExecutor())
                .init((TtsHost) later.proxy, () -> {});
        StartCommandTest.waitFor(() -> later.last("onVoicesChanged") != null);

        assertEquals("0 alice en-US false;1 bruno fr-FR true;",
                describe((TtsVoice[]) later.last("onVoicesChanged")[0]));
        assertEquals("1", SystemProperties.get("ro.vendor.arc.tts.initialized_from_cache"));
    }

    @Test
    public void engineWithoutVoicesGivesTheHostAnEmptyList() throws Exception {
        engineReady(1);
        // A new default engine while a voice retry waits: the old state's retry does nothing.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH,
                "com.example.tts");
        idle();
        // Still 1: with no voices, no report has reached the host yet.
        engineReady(1);

        // Runs every delayed task on the main looper, including any voice retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));

        assertEquals(0, ((TtsVoice[]) host.last("onVoicesChanged")[0]).length);
    }
}
