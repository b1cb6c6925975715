/*
 * Launches an activity for an ARC window request. The Chrome display ID in the window info is
 * first translated to an Android display through DisplayIdTranslator, which can block. Bounds, an
 * intent identifier and a windowing option chosen from the window state are then gathered into
 * ActivityOptions and passed to Context.startActivity.
 */
package org.chromium.arc.applauncher;

import android.app.ActivityOptions;
import android.app.WindowConfiguration;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Display;

import com.android.internal.annotations.VisibleForTesting;

import org.chromium.arc.applauncher.util.DisplayIdTranslator;
import org.chromium.arc.mojom.WindowInfo;

/** Utility class for launching an intent. */
public class IntentLauncher
{
  private static final String TAG = "ArcIntentLauncher";

  private Context mContext;
  private final DisplayIdTranslator mDisplayIdTranslator;

  public IntentLauncher(Context context) {
    this(context, new DisplayIdTranslator(context));
  }

  @VisibleForTesting
  public IntentLauncher(Context context, DisplayIdTranslator displayIdTranslator) {
    mContext = context;
    mDisplayIdTranslator = displayIdTranslator;
  }

  /**
   * Synchronously get an Android display ID given a Chrome display ID.
   *
   * @param chromeDisplayId Chrome display ID that identifies the display
   * @return Android display ID
   */
  public int translateChromeDisplayId(long chromeDisplayId) {
    // Returns Display.INVALID_DISPLAY when the ID cannot be resolved.
    return mDisplayIdTranslator.translate(chromeDisplayId);
  }

  /**
   * Launch an intent applying window info.
   *
   * @param intent intent to launch
   * @param windowInfo Arc window information
   */
  public void startActivityWithWindowInfo(Intent intent, WindowInfo windowInfo) {
    ActivityOptions options = ActivityOptions.makeBasic();
    int destDisplayId = translateChromeDisplayId(windowInfo.displayId);

    // An unresolved display leaves the launch display unset, so the system chooses it.
    if (destDisplayId != Display.INVALID_DISPLAY) {
      options.setLaunchDisplayId(destDisplayId);
    }
    // The mojom rect fields are copied into an android.graphics.Rect in left, top, right, bottom
    // order. Null bounds leave the launch size unset.
    if (windowInfo.bounds != null) {
      options.setLaunchBounds(new android.graphics.Rect(
              windowInfo.bounds.left, windowInfo.bounds.top,
              windowInfo.bounds.right, windowInfo.bounds.bottom));
    }
    // Attach the window ID to the intent as its identifier.
    if (windowInfo.windowId > 0)
      intent.setIdentifier("window_session_id=" + windowInfo.windowId);

    // States 3 and 5 share one windowing mode, and state 2 only keeps the task from moving to the
    // front. A closed state with a window ID of 1000000000 or lower still launches after a
    // warning. Any other value, such as 4, leaves the options unchanged and is only logged, but
    // the activity is still started.
    switch (windowInfo.state) {
      case -1:
        // Closed state: IDs above this threshold belong to an ARC ghost window, so nothing is launched.
        if (windowInfo.windowId > 1000000000)
          return;
        Log.w(TAG, "Launch intent with closed state but no ARC ghost window");
        break;
      case 0:
        options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_UNDEFINED);
        break;
      case 1:
        options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FREEFORM);
        break;
      case 2:
        options.setAvoidMoveToFront();
        break;
      case 3:
      case 5:
        options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN);
        break;
      default:
        Log.w(TAG, "launch intent with unsupported window state: "
                + ChromeWindowState.toString(windowInfo.state));
        break;
    }

    // startActivity runs before the log line, so an exception from it skips the log.
    mContext.startActivity(intent, options.toBundle());
    Log.i(TAG, "Activity launched for " + intent.toUri(0));
  }
}
