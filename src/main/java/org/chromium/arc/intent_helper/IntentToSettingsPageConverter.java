/*
 * Maps an Android settings Intent to an integer settings page id. convertToSettingsPage looks up
 * the Intent's action in actionMap first, and only when that fails and the action is VIEW does it
 * look up the exact data string in dataMap; anything else returns NOT_FOUND. Both maps are filled
 * once in the static initializer and are only read after that.
 */
package org.chromium.arc.intent_helper;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains a mapping from Android settings actions to Chrome settings pages.
 * If there is no matching page, <code>NOT_FOUND</code> is returned.
 */
public class IntentToSettingsPageConverter {
    /**
     * Returned when neither the action nor, for VIEW intents, the data string is found in its map.
     */
    private static final int NOT_FOUND = -1;
    private static final int MULTI_DEVICE = 0;
    private static final int ABOUT_BROWSER = 1;
    private static final int BLUETOOTH = 3;
    private static final int DATE_TIME = 4;
    private static final int DISPLAY = 5;
    private static final int LANGUAGES = 7;
    private static final int MANAGE_ACCOUNTS = 10;
    private static final int APPEARANCE = 11;
    private static final int AUTOFILL = 12;
    private static final int BLUETOOTH_DEVICES = 13;
    private static final int CHANGE_PICTURE = 14;
    private static final int CLEAR_BROWSER_DATA = 15;
    private static final int WIFI_NETWORKS = 22;
    private static final int CUPS_PRINTERS = 17;
    private static final int DOWNLOADS = 18;
    private static final int KEYBOARD_OVERLAY = 19;
    private static final int LOCK_SCREEN = 20;
    private static final int MANAGE_ACCESSIBILITY = 21;
    private static final int POWER = 2;
    private static final int ON_STARTUP = 23;
    private static final int PASSWORDS = 24;
    private static final int POINTER_OVERLAY = 25;
    private static final int RESET = 26;
    private static final int SEARCH_ENGINE = 27;
    private static final int STORAGE = 28;
    private static final int SYNC_SETUP = 29;
    private static final int BROWSER_HISTORY = 32;
    private static final int DOWNLOADS_PAGE = 31;
    private static final int HELP_PAGE = 9;
    private static final int ABOUT_BLANK = 30;
    private static final int NETWORK_OPERATOR = 90;
    private static final int LOCALE = 72;
    private static final int INPUT_METHOD = 71;
    private static final int DATA_ROAMING = 6;
    /**
     * Shares the value 1 with ABOUT_BROWSER, so a result of 1 can come from the generic settings
     * action, the cast action or "about:settings".
     */
    private static final int CAST_SETTINGS = 1;

    /**
     * Keyed by Intent action string; several actions share one id, for example the APN, Wi-Fi and
     * wireless actions all map to DATA_ROAMING.
     */
    private static final Map<String, Integer> actionMap;
    /**
     * Keyed by the full data string, matched exactly: "about:settings/networks?type=VPN" matches
     * only with that query, and "about:settings/display/" with a trailing slash gives NOT_FOUND.
     */
    private static final Map<String, Integer> dataMap;

    static {
        dataMap = new HashMap<String, Integer>();
        dataMap.put("chrome://settings/multidevice", MULTI_DEVICE);
        dataMap.put("about:settings/power", POWER);
        dataMap.put("about:settings/bluetoothDevices", BLUETOOTH_DEVICES);
        dataMap.put("about:settings/display", DISPLAY);
        dataMap.put("about:settings/dateTime", DATE_TIME);
        dataMap.put("about:settings/languages", LANGUAGES);
        dataMap.put("about:settings", ABOUT_BROWSER);
        dataMap.put("about:settings/accounts", MANAGE_ACCOUNTS);
        dataMap.put("about:settings/appearance", APPEARANCE);
        dataMap.put("about:settings/autofill", AUTOFILL);
        dataMap.put("about:settings/changePicture", CHANGE_PICTURE);
        dataMap.put("about:settings/clearBrowserData", CLEAR_BROWSER_DATA);
        dataMap.put("about:settings/help", HELP_PAGE);
        // The VPN networks URI is the only key in this map that carries a query string, and it
        // maps to the WIFI_NETWORKS id.
        dataMap.put("about:settings/networks?type=VPN", WIFI_NETWORKS);
        dataMap.put("about:settings/cupsPrinters", CUPS_PRINTERS);
        dataMap.put("about:settings/downloads", DOWNLOADS);
        dataMap.put("about:settings/keyboard-overlay", KEYBOARD_OVERLAY);
        dataMap.put("about:settings/lockScreen", LOCK_SCREEN);
        dataMap.put("about:settings/manageAccessibility", MANAGE_ACCESSIBILITY);
        dataMap.put("about:settings/onStartup", ON_STARTUP);
        dataMap.put("about:settings/passwords", PASSWORDS);
        dataMap.put("about:settings/pointer-overlay", POINTER_OVERLAY);
        dataMap.put("about:settings/reset", RESET);
        dataMap.put("about:settings/search", SEARCH_ENGINE);
        dataMap.put("about:settings/storage", STORAGE);
        dataMap.put("about:settings/syncSetup", SYNC_SETUP);
        dataMap.put("about:blank", ABOUT_BLANK);
        dataMap.put("about:downloads", DOWNLOADS_PAGE);
        dataMap.put("about:history", BROWSER_HISTORY);

        actionMap = new HashMap<String, Integer>();
        actionMap.put(android.provider.Settings.ACTION_SETTINGS, ABOUT_BROWSER);
        // Actions written as literal strings are matched exactly like the Settings constants.
        actionMap.put("android.settings.CAST_SETTINGS", CAST_SETTINGS);
        actionMap.put(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS,
                BLUETOOTH);
        actionMap.put(android.provider.Settings.ACTION_DATE_SETTINGS, DATE_TIME);
        actionMap.put(android.provider.Settings.ACTION_DISPLAY_SETTINGS, DISPLAY);
        actionMap.put(android.provider.Settings.ACTION_LOCALE_SETTINGS, LOCALE);
        actionMap.put(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS,
                INPUT_METHOD);
        actionMap.put(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS,
                DATA_ROAMING);
        actionMap.put(android.provider.Settings.ACTION_APN_SETTINGS, DATA_ROAMING);
        actionMap.put(android.provider.Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS,
                INPUT_METHOD);
        actionMap.put(android.provider.Settings.ACTION_NETWORK_OPERATOR_SETTINGS,
                NETWORK_OPERATOR);
        actionMap.put(android.provider.Settings.ACTION_SHOW_REGULATORY_INFO,
                HELP_PAGE);
        actionMap.put(android.provider.Settings.ACTION_WIFI_IP_SETTINGS, DATA_ROAMING);
        actionMap.put(android.provider.Settings.ACTION_WIFI_SETTINGS, DATA_ROAMING);
        actionMap.put(android.provider.Settings.ACTION_WIRELESS_SETTINGS, DATA_ROAMING);
        // Three power and battery saver actions all resolve to the POWER page id.
        actionMap.put("android.intent.action.POWER_USAGE_SUMMARY", POWER);
        actionMap.put("android.settings.VOICE_CONTROL_BATTERY_SAVER_MODE", POWER);
        actionMap.put("android.settings.BATTERY_SAVER_SETTINGS", POWER);
    }

    /**
     * Example: action ACTION_DISPLAY_SETTINGS returns 5 whatever the data; action VIEW with data
     * "about:history" returns 32; VIEW with "about:settings/unknown" returns -1. A null action
     * finds no key in actionMap and is not VIEW, so it returns NOT_FOUND. The intent itself must
     * be non-null.
     */
    static int convertToSettingsPage(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        // The action is checked first, so an action in actionMap wins even when the Intent also
        // carries a data string that dataMap knows.
        if (actionMap.containsKey(action)) {
            return actionMap.get(action);
        }
        // Data strings are only matched for VIEW intents.
        if (android.content.Intent.ACTION_VIEW.equals(action) && data != null
                && dataMap.containsKey(data)) {
            return dataMap.get(data);
        }
        return NOT_FOUND;
    }
}
