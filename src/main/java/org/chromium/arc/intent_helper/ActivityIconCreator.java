/*
 * Produces an icon for an ARC activity or package in two forms. An ActivityIcon holds raw BGRA
 * bytes plus PNG data, and an ArcBitmap holds the bitmap's pixel buffer. Both public methods go
 * through createBitmapIcon. It tries the named activity first, otherwise the package's launcher
 * activity or application icon, and finally the system default app icon. Every lookup returns a
 * pair of PNG data and a Bitmap, where a null Bitmap means failure. Lookup errors are logged and
 * turned into that failure pair, so no exception escapes.
 */
package org.chromium.arc.intent_helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;

import org.chromium.arc.mojom.ActivityIcon;
import org.chromium.arc.mojom.ActivityName;
import org.chromium.arc.mojom.ArcBitmap;
import org.chromium.arc.mojom.RawIconPngData;
import org.chromium.arc.util.IconParameters;
import org.chromium.arc.util.IconUtil;

/**
 * This class extracts an icon for a specified activity.
 */
public final class ActivityIconCreator {
  private static final String TAG = "ActivityIconCreator";

  /**
   * This object shouldn't be instantiated.
   */
  private ActivityIconCreator() {}

  /**
   * Creates icon for the given activity and parameters.
   *
   * @param activityName name of the activity
   * @param param icon parameters description
   * @return activity icon
   */
  public static ActivityIcon createIcon(
      Context context, ActivityName activityName, IconParameters param) {
    Pair<RawIconPngData, Bitmap> iconPair = createBitmapIcon(context, activityName, param);
    // The bitmap is null only when even the system default icon could not be loaded.
    if (iconPair.second != null) {
      return createActivityIcon(iconPair.first, iconPair.second, activityName);
    }

    ActivityIcon result = new ActivityIcon();
    Log.w(TAG,
        "Falling back to an empty icon for " + activityName.packageName + "/"
            + activityName.activityName);
    // The fallback is a 0 by 0 icon with no pixel bytes and empty PNG data, still tagged with the
    // requested activity.
    result.width = 0;
    result.height = 0;
    result.icon = new byte[0];
    result.activity = activityName;
    result.iconPngData = IconUtil.getEmptyIconData();
    return result;
  }

  /**
   * Creates {@link ArcBitmap} image for the given activity and parameters.
   *
   * @param activityName name of the activity
   * @param param icon parameters description
   * @return ArcBitmap image
   */
  public static ArcBitmap createArcBitmap(
      Context context, ActivityName activityName, IconParameters param) {
    Pair<RawIconPngData, Bitmap> iconPair = createBitmapIcon(context, activityName, param);
    // Returns null when no icon could be loaded, including the system default.
    return bitmapToArcBitmap(iconPair.second);
  }

  private static Pair<RawIconPngData, Bitmap> createBitmapIcon(
      Context context, ActivityName activityName, IconParameters param) {
    Pair<RawIconPngData, Bitmap> iconPair =
        new Pair<RawIconPngData, Bitmap>(IconUtil.getEmptyIconData(), null);

    // An empty activity name selects the package-level lookup. When both names are empty, neither
    // lookup runs and the empty starting pair falls through to the system icon.
    if (!TextUtils.isEmpty(activityName.activityName)) {
      iconPair = getActivityIcon(
          context, activityName.packageName, activityName.activityName, param);
    } else if (activityName.packageName.length() > 0) {
      iconPair = getApplicationIcon(context, activityName.packageName, param);
    }

    if (iconPair.second != null) {
      return iconPair;
    }

    // For the fallback icon, use the default system icon shown when the one for an application
    // is not available.
    String packageName = "system";
    int resId = android.R.drawable.sym_def_app_icon;
    return IconUtil.getIconData(packageName, resId, Resources.getSystem(), param);
  }

  private static ActivityIcon createActivityIcon(
      RawIconPngData iconPngData, Bitmap bitmap, ActivityName activityName) {
    ActivityIcon result = new ActivityIcon();
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // getPixels with stride w fills one ARGB int per pixel, row after row.
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

    int dstIndex = 0;
    result.width = w;
    result.height = h;
    result.icon = new byte[pixels.length * 4];
    // Each ARGB int becomes four bytes in blue, green, red, alpha order. For example, 0x80FF0000
    // gives 0x00, 0x00, 0xFF, 0x80, and a 48 by 48 icon gives 9216 bytes.
    for (int argb : pixels) {
      result.icon[dstIndex++] = (byte) Color.blue(argb);
      result.icon[dstIndex++] = (byte) Color.green(argb);
      result.icon[dstIndex++] = (byte) Color.red(argb);
      result.icon[dstIndex++] = (byte) Color.alpha(argb);
    }

    result.activity = activityName;
    result.iconPngData = iconPngData;
    return result;
  }

  private static Pair<RawIconPngData, Bitmap> getApplicationIcon(
      Context context, String packageName, IconParameters param) {
    try {
      PackageManager pm = context.getPackageManager();
      Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
      // The launcher activity's icon is preferred. The application icon is used only when there is
      // no launch intent or component.
      if (launchIntent != null && launchIntent.getComponent() != null) {
        return getActivityIcon(
            context, packageName, launchIntent.getComponent().getClassName(), param);
      }

      ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
      if (ai == null) {
        Log.w(TAG, "Cannot get icon for non-existing package: " + packageName);
        return new Pair<RawIconPngData, Bitmap>(IconUtil.getEmptyIconData(), null);
      }
      Resources res = pm.getResourcesForApplication(ai);
      return IconUtil.getIconData(ai.toString(), ai.icon, res, param);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "Cannot find package: " + packageName, e);
      return new Pair<RawIconPngData, Bitmap>(IconUtil.getEmptyIconData(), null);
    }
  }

  private static Pair<RawIconPngData, Bitmap> getActivityIcon(
      Context context, String packageName, String activityName, IconParameters param) {
    try {
      ComponentInfo ci = getActivityInfo(context, packageName, activityName);
      if (ci == null) {
        Log.w(TAG, "Cannot get icon for non-existing activity: " + packageName + "/" + activityName);
        return new Pair<RawIconPngData, Bitmap>(IconUtil.getEmptyIconData(), null);
      }
      Resources res = context.getPackageManager().getResourcesForApplication(ci.applicationInfo);
      // getIconResource returns the activity's own icon, or the application's icon when the
      // activity sets none.
      return IconUtil.getIconData(ci.toString(), ci.getIconResource(), res, param);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "Cannot find activity: " + packageName + "/" + activityName, e);
      return new Pair<RawIconPngData, Bitmap>(IconUtil.getEmptyIconData(), null);
    }
  }

  private static ActivityInfo getActivityInfo(
      Context context, String packageName, String activityName) {
    Intent intent = new Intent();
    // An explicit component intent resolves only to that activity, so the result is null when the
    // package does not declare it.
    intent.setClassName(packageName, activityName);
    ResolveInfo ri = context.getPackageManager().resolveActivity(intent, 0);
    if (ri == null) {
      return null;
    }
    return ri.activityInfo;
  }

  /**
   * Converts a bitmap to an ArcBitmap.
   *
   * @param bitmap A bitmap to be converted
   * @return An ArcBitmap converted from the parameter
   */
  private static ArcBitmap bitmapToArcBitmap(Bitmap bitmap) {
    if (bitmap == null) {
      return null;
    } else {
      ArcBitmap arcBitmap = new ArcBitmap();
      // The buffer is sized by the bitmap's allocation, so pixelData can be longer than width
      // times height times bytes per pixel. It also keeps the bitmap's own pixel layout rather
      // than the BGRA order used by createIcon.
      ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
      bitmap.copyPixelsToBuffer(byteBuffer);
      arcBitmap.pixelData = byteBuffer.array();
      arcBitmap.width = bitmap.getWidth();
      arcBitmap.height = bitmap.getHeight();
      return arcBitmap;
    }
  }
}
