/* Stand-in for the generated Mojo struct arc.mojom.Rect: a rectangle by its edges. */
package org.chromium.arc.mojom;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
