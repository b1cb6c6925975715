/*
 * Keeps the Play Store's system-update choice in one global setting: 1 when system updates are on,
 * 0 when they are off. Service start writes the default, on, only while the setting is unset, so
 * the host's later choice survives restarts.
 */
package org.chromium.arc.util;

import android.content.Context;
import android.provider.Settings;

public final class PlayStoreSystemUpdateUtils {
    private static final String SYSTEM_UPDATE_SETTING = "play_store_system_update_enabled";

    private PlayStoreSystemUpdateUtils() {}

    public static void setSystemUpdateToDefaultState(Context context) {
        if (Settings.Global.getString(context.getContentResolver(), SYSTEM_UPDATE_SETTING)
                == null) {
            setSystemUpdate(context, true);
        }
    }

    public static void setSystemUpdate(Context context, boolean enabled) {
        Settings.Global.putInt(
                context.getContentResolver(), SYSTEM_UPDATE_SETTING, enabled ? 1 : 0);
    }
}
