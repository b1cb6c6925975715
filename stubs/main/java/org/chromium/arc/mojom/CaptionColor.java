/* Stand-in for the generated Mojo struct arc.mojom.CaptionColor: a caption color as ARGB bytes. */
package org.chromium.arc.mojom;

public final class CaptionColor {
    public byte alpha;
    public byte red;
    public byte green;
    public byte blue;
}
