/* Stand-in for the generated Mojo struct arc.mojom.CaptionStyle: the host's caption style. */
package org.chromium.arc.mojom;

public final class CaptionStyle {
    public String userLocale;
    public float fontScale;
    public int textShadowType;
    public CaptionColor backgroundColor;
    public CaptionColor textColor;
}
