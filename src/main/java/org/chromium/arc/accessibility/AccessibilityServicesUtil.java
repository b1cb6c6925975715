/*
 * Reads and rewrites the secure setting that lists enabled accessibility services, treating its
 * contents as a set of component names. isEnabled and setEnabled both start from
 * getEnabledAccessibilityServices, which parses the colon-separated setting. setEnabled then
 * changes that set and writes it back through setEnabledAccessibilityServices, which also updates
 * the master accessibility flag. Every call re-reads the setting, so nothing is cached between
 * calls.
 */
package org.chromium.arc.accessibility;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AccessibilityServicesUtil {
    public static final ComponentName ARC_ACCESSIBILITY_HELPER_SERVICE =
            new ComponentName(
                    "org.chromium.arc.accessibilityhelper",
                    "org.chromium.arc.accessibilityhelper.ArcAccessibilityHelperService");
    
    public static final ComponentName TALK_BACK_SERVICE =
            new ComponentName(
                    "com.google.android.marvin.talkback",
                    "com.google.android.marvin.talkback.TalkBackService");

    
    /**
     * Captures the first two dot-terminated numeric groups, for example "12" and "3" from
     * "12.3.456".
     */
    private static final Pattern VERSION_NAME_PATTERN =
            Pattern.compile("(\\d+)\\.(\\d+)\\.");


    
    public static boolean isEnabled(Context context, ComponentName component) {
        return getEnabledAccessibilityServices(context).contains(component);
    }

    

    /**
     * Adding a component that is already enabled, or removing one that is absent, leaves the set
     * unchanged, but both settings are still rewritten.
     */
    public static void setEnabled(Context context, ComponentName component, boolean enabled) {
        Set<ComponentName> enabledComponents = getEnabledAccessibilityServices(context);
        if (enabled)
            enabledComponents.add(component);
        else
            enabledComponents.remove(component);
        setEnabledAccessibilityServices(context, enabledComponents);
    }

    

    /**
     * Returns a new mutable set, empty when the setting is null, so callers can edit it freely.
     * Duplicate entries collapse into one. Entries that unflattenFromString rejects are dropped,
     * so "a/.B:junk" yields only a/.B.
     */
    private static Set<ComponentName> getEnabledAccessibilityServices(Context context) {
        Set<ComponentName> services = new HashSet<ComponentName>();
        String servicesString = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (servicesString == null)
            return services;

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(servicesString);
        while (splitter.hasNext()) {
            ComponentName service = ComponentName.unflattenFromString(splitter.next());
            if (service != null)
                services.add(service);
        }
        return services;
    }

    

    /**
     * The stored order follows HashSet iteration, so entry order is not kept across a
     * read-modify-write.
     */
    private static void setEnabledAccessibilityServices(Context context,
            Set<ComponentName> services) {
        List<String> servicesStrings = new ArrayList<String>();
        for (ComponentName service : services) {
            servicesStrings.add(service.flattenToString());
        }
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                TextUtils.join(":", servicesStrings));
        // Writing 0 when the set is empty means disabling the last service also turns the
        // accessibility flag off.
        Settings.Secure.putInt(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED,
                services.isEmpty() ? 0 : 1);
    }
}
