/* Stand-in for the generated Mojo struct arc.mojom.RawIconPngData: an icon as PNG, with the layers of an adaptive icon. */
package org.chromium.arc.mojom;

public final class RawIconPngData {
    public boolean isAdaptiveIcon;
    public byte[] iconPng;
    public byte[] foregroundIconPng;
    public byte[] backgroundIconPng;
}
