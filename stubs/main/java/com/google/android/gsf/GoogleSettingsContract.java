/*
 * Stand-in for another app's settings provider contract. Partner keeps the partner settings table
 * in memory and tells the observers of getUriFor(name) about each put.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class GoogleSettingsContract {
    private GoogleSettingsContract() {}

    public static final class Partner {
        private static final Uri CONTENT_URI = Uri.parse("content://com.google.settings/partner");
        private static final Map<String, String> sValues = new HashMap<>();

        private Partner() {}

        public static Uri getUriFor(String name) {
            return Uri.withAppendedPath(CONTENT_URI, name);
        }

        /**
         * Values come from a static in-memory table and the resolver is ignored, whereas the real
         * contract reads them through the resolver from the settings provider.
         */
        public static int getInt(ContentResolver resolver, String name, int defaultValue) {
            final String value;
            synchronized (sValues) {
                value = sValues.get(name);
            }
            try {
                return value == null ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public static boolean putString(ContentResolver resolver, String name, String value) {
            synchronized (sValues) {
                sValues.put(name, value);
            }
            resolver.notifyChange(getUriFor(name), null);
            return true;
        }
    }
}
