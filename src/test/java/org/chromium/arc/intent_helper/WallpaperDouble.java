package org.chromium.arc.intent_helper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the wallpaper service in place of Robolectric's stand-in, which cannot load under this
 * Android runtime (it needs android.app.wallpaper.WallpaperDescription): it keeps the bitmap set.
 */
@Implements(WallpaperManager.class)
public class WallpaperDouble {
    static Bitmap wallpaper;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = fullImage;
        return 1;
    }
}
