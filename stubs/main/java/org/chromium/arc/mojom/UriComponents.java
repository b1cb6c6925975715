/* Stand-in for the generated Mojo struct arc.mojom.UriComponents: a URI given as scheme, authority and path. */
package org.chromium.arc.mojom;

public final class UriComponents {
    public String scheme;
    public String authority;
    public String path;
}
