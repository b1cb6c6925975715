/* Stand-in for the generated Mojo struct arc.mojom.ArcBitmap: a bitmap's pixel buffer and size. */
package org.chromium.arc.mojom;

public final class ArcBitmap {
    public byte[] pixelData;
    public int width;
    public int height;
}
