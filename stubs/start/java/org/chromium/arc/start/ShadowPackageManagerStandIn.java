/*
 * Stand-in for the parts of Android's package manager that Robolectric leaves empty: the intent
 * filters of a package's activities (getAllIntentFilters), and the domain verification status of
 * its links, kept per user and package. robolectric.properties installs it for the start and the
 * tests alike.
 */
package org.chromium.arc.start;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageManagerStandIn extends ShadowApplicationPackageManager {
    private final Map<String, Integer> mVerificationStatus = new HashMap<>();

    @Implementation
    @Override
    protected List<IntentFilter> getAllIntentFilters(String packageName) {
        final List<IntentFilter> filters = new ArrayList<>();
        final PackageInfo info = getInternalMutablePackageInfo(packageName);
        if (info != null && info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                filters.addAll(getIntentFiltersForActivity(
                        new ComponentName(packageName, activity.name)));
            }
        }
        return filters;
    }

    @Implementation
    @Override
    protected int getIntentVerificationStatusAsUser(String packageName, int userId) {
        return mVerificationStatus.getOrDefault(userId + ":" + packageName,
                PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_UNDEFINED);
    }

    @Implementation
    @Override
    protected boolean updateIntentVerificationStatusAsUser(
            String packageName, int status, int userId) {
        mVerificationStatus.put(userId + ":" + packageName, status);
        return true;
    }
}
