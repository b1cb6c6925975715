/* Stand-in for the generated Mojo struct arc.mojom.IntentInfo: an intent sent between the host and Android. */
package org.chromium.arc.mojom;

import java.util.Map;

public final class IntentInfo {
    public String action;
    public String[] categories;
    public String data;
    public UriComponents uriComponents;
    public String type;
    public boolean uiBypassed;
    public Map<String, String> extras;
    public String clipDataUri;
}
