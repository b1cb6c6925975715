/*
 * Tells whether the device is in a management transition, such as a child account becoming a
 * regular one. The host reports the transition type at boot in a read-only property; 0 or no value
 * means none is in progress.
 */
package org.chromium.arc.util;

import android.content.Context;
import android.os.SystemProperties;

public final class ProvisioningUtils {
    private static final String MANAGEMENT_TRANSITION_PROPERTY = "ro.boot.arc_management_transition";

    private ProvisioningUtils() {}

    public static boolean isTransitioning(Context context) {
        return SystemProperties.getInt(MANAGEMENT_TRANSITION_PROPERTY, 0) != 0;
    }
}
