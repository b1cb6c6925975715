/* Stand-in for the generated Mojo struct arc.mojom.UrlWithMimeType: a URL and its MIME type. */
package org.chromium.arc.mojom;

public final class UrlWithMimeType {
    public String url;
    public String mimeType;
}
