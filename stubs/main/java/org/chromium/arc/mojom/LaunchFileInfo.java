/* Stand-in for the generated Mojo struct arc.mojom.LaunchFileInfo: a shared file handed to a web app. */
package org.chromium.arc.mojom;

import org.chromium.mojo_base.mojom.SafeBaseName;
import org.chromium.url.mojom.Url;

public final class LaunchFileInfo {
    public Url contentUri;
    public String type;
    public SafeBaseName name;
    public long size;
    public String removedName;
}
