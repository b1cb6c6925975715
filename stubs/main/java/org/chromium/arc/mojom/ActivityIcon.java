/* Stand-in for the generated Mojo struct arc.mojom.ActivityIcon: an activity's icon as BGRA pixels and PNG data. */
package org.chromium.arc.mojom;

public final class ActivityIcon {
    public ActivityName activity;
    public int width;
    public int height;
    public byte[] icon;
    public RawIconPngData iconPngData;
}
