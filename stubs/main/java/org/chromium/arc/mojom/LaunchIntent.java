/* Stand-in for the generated Mojo struct arc.mojom.LaunchIntent: the intent a web app is opened with. */
package org.chromium.arc.mojom;

import org.chromium.url.mojom.Url;

public final class LaunchIntent {
    public String action;
    public Url data;
    public String extraSubject;
    public String extraText;
    public LaunchFileInfo[] files;
}
