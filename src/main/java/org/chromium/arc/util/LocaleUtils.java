/*
 * Applies the host's locale to Android: the locale, then each comma separated preferred language
 * not already listed, become the system's locale list in the persistent configuration.
 */
package org.chromium.arc.util;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class LocaleUtils {
    private LocaleUtils() {}

    /**
     * @param locale language tag of the main locale, such as "en-US"
     * @param preferredLanguages comma separated language tags, or null
     */
    public static void setLocale(Context context, String locale, String preferredLanguages) {
        final Set<Locale> locales = new LinkedHashSet<>();
        locales.add(Locale.forLanguageTag(locale));
        if (preferredLanguages != null) {
            for (String language : TextUtils.split(preferredLanguages, ",")) {
                if (!language.trim().isEmpty()) {
                    locales.add(Locale.forLanguageTag(language.trim()));
                }
            }
        }

        try {
            final IActivityManager am = ActivityManager.getService();
            final Configuration configuration = am.getConfiguration();
            configuration.setLocales(new LocaleList(locales.toArray(new Locale[0])));
            configuration.userSetLocale = true;
            am.updatePersistentConfiguration(configuration);
        } catch (RemoteException e) {
            e.rethrowFromSystemServer();
        }
    }
}
