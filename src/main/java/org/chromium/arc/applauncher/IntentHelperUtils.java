/*
 * Classifies intent action strings against MediaStore camera actions. isValidCameraAction accepts
 * six capture or camera-launch actions, and isLaunchCameraAppAction accepts only the three
 * still-image and video camera actions. A null action matches neither, because equals is called on
 * the constants.
 */
package org.chromium.arc.applauncher;

import android.provider.MediaStore;

import java.util.regex.Pattern;

public final class IntentHelperUtils {

    /**
     * Greedy ".*" makes this capture the digits after the last "window_session_id=", so "a
     * window_session_id=42" yields "42".
     */
    static final Pattern ARC_WINDOW_ID_PATTERN = Pattern.compile(
            ".*(?:window_session_id=)(\\d+)");


    

    public static boolean isValidCameraAction(String action) {
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || MediaStore.ACTION_VIDEO_CAPTURE.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action);
    }

    public static boolean isLaunchCameraAppAction(String action) {
        return MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action);
    }

}
