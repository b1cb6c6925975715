/*
 * A single dynamic proxy implements all three host interfaces. Each invocation is first logged in
 * calls and may then trigger a reply: instance-ready calls store the instance and, for two of
 * them, run its init with this same proxy. The two query methods answer from mutable fields a test
 * can set beforehand. Tests read the log with calls, names and last. Every access to the list is
 * synchronized because invocations can come from other threads.
 */
package org.chromium.arc.intent_helper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.BackupSettingsInstance;
import org.chromium.arc.mojom.CustomTabSession;
import org.chromium.arc.mojom.IntentHelperHost;
import org.chromium.arc.mojom.IntentHelperInstance;
import org.chromium.arc.mojom.TtsHost;
import org.chromium.arc.mojom.TtsInstance;

/**
 * Recording double of the host: one object that is the bridge, the intent helper host and the TTS
 * host. It records every call, inits each instance it is handed, answers isChromeAppEnabled from
 * chromeAppEnabled and onOpenCustomTab with customTabSession when one is set.
 */
final class HostDouble {
    /**
     * One logged invocation; args is never null, so a call with no arguments gets an empty array.
     */
    static final class Call {
        final String name;
        final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }
    }

    final List<Call> calls = new ArrayList<>();
    /**
     * A test may change this before the service asks; it is read at each isChromeAppEnabled call.
     */
    boolean chromeAppEnabled = true;
    /**
     * While this is null, onOpenCustomTab is logged but never answered, which leaves the caller
     * waiting.
     */
    CustomTabSession customTabSession;
    IntentHelperInstance intentHelper;
    BackupSettingsInstance backupSettings;
    TtsInstance tts;

    final Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ArcBridgeHost.class, IntentHelperHost.class, TtsHost.class},
            (proxy, method, args) -> {
                // Object methods are answered before logging, so they stay out of calls, and
                // equals compares identity.
                switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "HostDouble";
                    default:
                        break;
                }
                synchronized (calls) {
                    calls.add(new Call(method.getName(), args));
                }
                switch (method.getName()) {
                    case "onIntentHelperInstanceReady":
                        intentHelper = (IntentHelperInstance) args[0];
                        // The init answer is logged as its own entry, so a test can see that the
                        // instance replied.
                        intentHelper.init(host(), () -> record("intentHelperInitAnswered"));
                        break;
                    case "onBackupSettingsInstanceReady":
                        backupSettings = (BackupSettingsInstance) args[0];
                        break;
                    case "onTtsInstanceReady":
                        tts = (TtsInstance) args[0];
                        // this.proxy is the field; inside the lambda the bare name proxy is the
                        // invocation's parameter, which here is the same object.
                        tts.init((TtsHost) this.proxy, () -> record("ttsInitAnswered"));
                        break;
                    case "isChromeAppEnabled":
                        ((IntentHelperHost.IsChromeAppEnabledResponse) args[1])
                                .call(chromeAppEnabled);
                        break;
                    case "onOpenCustomTab":
                        if (customTabSession != null) {
                            ((IntentHelperHost.OnOpenCustomTabResponse) args[2])
                                    .call(customTabSession);
                        }
                        break;
                    default:
                        break;
                }
                // Returning null gives the void interface methods their result through the proxy.
                return null;
            });

    IntentHelperHost host() {
        return (IntentHelperHost) proxy;
    }

    ArcBridgeHost bridge() {
        return (ArcBridgeHost) proxy;
    }

    private void record(String name) {
        synchronized (calls) {
            calls.add(new Call(name, null));
        }
    }

    /** The arguments of each call of that name, in order. */
    List<Object[]> calls(String name) {
        synchronized (calls) {
            return calls.stream().filter(c -> c.name.equals(name)).map(c -> c.args)
                    .collect(Collectors.toList());
        }
    }

    List<String> names() {
        synchronized (calls) {
            return calls.stream().map(c -> c.name).collect(Collectors.toList());
        }
    }

    /**
     * Returns the arguments of the most recent call of that name, or null when there was none.
     */
    Object[] last(String name) {
        List<Object[]> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Also drops the logged init answers.
     */
    void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
