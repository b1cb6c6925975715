/*
 * Describes how large an icon is drawn for one screen density: the drawable is loaded at density
 * and drawn into a square bitmap of iconSizePx pixels. The presets are a 48dp launcher icon at the
 * four densities the host asks for.
 */
package org.chromium.arc.util;

import android.util.DisplayMetrics;

public final class IconParameters {
    public static final IconParameters DEFAULT_MDPI =
            new IconParameters(48, DisplayMetrics.DENSITY_MEDIUM);
    public static final IconParameters DEFAULT_HDPI =
            new IconParameters(72, DisplayMetrics.DENSITY_HIGH);
    public static final IconParameters DEFAULT_XHDPI =
            new IconParameters(96, DisplayMetrics.DENSITY_XHIGH);
    public static final IconParameters DEFAULT_XXHDPI =
            new IconParameters(144, DisplayMetrics.DENSITY_XXHIGH);

    /** Width and height of the drawn icon, in pixels. */
    public final int iconSizePx;
    /** Density the drawable is loaded at, in dots per inch. */
    public final int density;

    private IconParameters(int iconSizePx, int density) {
        this.iconSizePx = iconSizePx;
        this.density = density;
    }
}
