/* Stand-in for the generated Mojo struct arc.mojom.TtsVoice: a text-to-speech voice offered to the host. */
package org.chromium.arc.mojom;

public final class TtsVoice {
    public int id;
    public String name;
    public String locale;
    public boolean isNetworkConnectionRequired;
    public String engineDisplayName;
}
