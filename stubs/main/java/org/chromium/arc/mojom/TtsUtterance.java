/* Stand-in for the generated Mojo struct arc.mojom.TtsUtterance: an utterance the host asks to speak. */
package org.chromium.arc.mojom;

public final class TtsUtterance {
    public int utteranceId;
    public String text;
    public double rate;
    public double pitch;
    public int voiceId;
}
