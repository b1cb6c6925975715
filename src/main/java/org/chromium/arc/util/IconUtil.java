/*
 * Draws an app's icon for the host. getIconData loads the drawable at the preset's density, draws
 * it into a square bitmap of the preset's size and returns that bitmap with its PNG encoding; an
 * adaptive icon also gets its foreground and background layers encoded. A resource that cannot be
 * loaded gives empty data and a null bitmap, which callers treat as failure.
 */
package org.chromium.arc.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;

import org.chromium.arc.mojom.RawIconPngData;

public final class IconUtil {
    private static final String TAG = "IconUtil";

    private IconUtil() {}

    /** Data of no icon: not adaptive, with an empty PNG. */
    public static RawIconPngData getEmptyIconData() {
        RawIconPngData data = new RawIconPngData();
        data.isAdaptiveIcon = false;
        data.iconPng = new byte[0];
        return data;
    }

    /**
     * @param name names the icon's owner in the log
     * @param resId drawable resource of the icon in resources
     */
    public static Pair<RawIconPngData, Bitmap> getIconData(
            String name, int resId, Resources resources, IconParameters iconParameters) {
        final Drawable drawable;
        try {
            drawable = resources.getDrawableForDensity(resId, iconParameters.density, null);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Cannot load the icon of " + name, e);
            return new Pair<>(getEmptyIconData(), null);
        }
        if (drawable == null) {
            Log.w(TAG, "No icon for " + name);
            return new Pair<>(getEmptyIconData(), null);
        }

        final Bitmap bitmap = draw(drawable, iconParameters.iconSizePx);
        final RawIconPngData data = new RawIconPngData();
        data.iconPng = toPng(bitmap);
        if (drawable instanceof AdaptiveIconDrawable) {
            final AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) drawable;
            data.isAdaptiveIcon = true;
            data.foregroundIconPng =
                    toPng(draw(adaptiveIcon.getForeground(), iconParameters.iconSizePx));
            data.backgroundIconPng =
                    toPng(draw(adaptiveIcon.getBackground(), iconParameters.iconSizePx));
        }
        return new Pair<>(data, bitmap);
    }

    private static Bitmap draw(Drawable drawable, int sizePx) {
        final Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, sizePx, sizePx);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    private static byte[] toPng(Bitmap bitmap) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
