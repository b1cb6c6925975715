/* Stand-in for the Mojo url.mojom.Url struct: a URL as a string. */
package org.chromium.url.mojom;

public final class Url {
    public String url;
}
