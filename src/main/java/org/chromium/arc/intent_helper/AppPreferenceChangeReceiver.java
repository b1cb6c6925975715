/*
 * Watches for changes to preferred intent filters and tells ArcIntentHelperService which packages'
 * web link handling changed. A baseline of preferred filters per package is taken at construction.
 * Each broadcast is handed to a background AsyncTask. The task takes a new snapshot, diffs it
 * against the baseline into changed and removed maps, and stores the new snapshot as the baseline.
 * It then reports the packages whose link filters are affected. goAsync keeps the broadcast open
 * until the task's onPostExecute finishes it.
 */
package org.chromium.arc.intent_helper;

import static org.chromium.arc.intent_helper.IntentFilterUtils.getChangedFilters;
import static org.chromium.arc.intent_helper.IntentFilterUtils.getPackageFilterInfo;
import static org.chromium.arc.intent_helper.IntentFilterUtils.getPreferredFiltersMap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.arc.intent_helper.IntentFilterUtils.IntentFilterInfo;

class AppPreferenceChangeReceiver extends BroadcastReceiver {
    private final ArcIntentHelperService mArcIntentHelperService;
    private final PackageManager mPackageManager;
    private Map<String, List<IntentFilterInfo>> mLastPreferredFiltersPerPackage;

    public AppPreferenceChangeReceiver(ArcIntentHelperService arcIntentHelperService) {
        mArcIntentHelperService = arcIntentHelperService;
        mPackageManager = mArcIntentHelperService.getPackageManager();
        // Because the baseline is taken here, the first broadcast is diffed against the state at
        // construction time.
        mLastPreferredFiltersPerPackage = getPreferredFiltersMap(mPackageManager);
    }

    /**
     * A helper method which converts a map of {@link IntentFilterInfo}s per package to app
     * capabilities that support the links.
     *
     * @param changedFilters map of {@link IntentFilterInfo}s per package
     * @return map of app capabilities
     */
    private Map<String, List<IntentFilterInfo>> convertChangedFiltersToSupportedLinks(
          Map<String, List<IntentFilterInfo>> changedFilters) {
        Map<String, List<IntentFilterInfo>> result =  new HashMap<>();
            // A package qualifies if any of its changed filters is a link filter. Its entry then
            // holds the package's current filter info from getPackageFilterInfo, not just the
            // changed filters. An empty input gives an empty map.
            for (String changedPackage : changedFilters.keySet()) {
             if (changedFilters
                     .get(changedPackage)
                     .stream()
                     .anyMatch(info -> isLinkFilter(info))) {
                  result.put(changedPackage,
                             getPackageFilterInfo(mArcIntentHelperService,
                                                  changedPackage,
                                                  mPackageManager));
             }
       }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final PendingResult pendingResult = goAsync();
        // execute runs tasks one at a time on AsyncTask's serial executor, so overlapping
        // broadcasts are diffed in order.
        new Task(pendingResult, this).execute();
    }

    private static boolean isLinkFilter(IntentFilterInfo info) {
        // A link filter needs ACTION_VIEW, an http or https scheme, and at least one authority.
        // For example, a VIEW filter for https with no host is rejected.
        return info.filter.hasAction(Intent.ACTION_VIEW) &&
                (info.filter.hasDataScheme("http") || info.filter.hasDataScheme("https")) &&
                info.filter.countDataAuthorities() > 0;
    }

    private static class Task extends AsyncTask<Void, Void, Void> {
        private final PendingResult pendingResult;
        private final AppPreferenceChangeReceiver receiver;

        private Task(PendingResult pendingResult, AppPreferenceChangeReceiver receiver) {
            this.pendingResult = pendingResult;
            this.receiver = receiver;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Map<String, List<IntentFilterInfo>> changedFilters = new HashMap<>();
            Map<String, List<IntentFilterInfo>> removedFilters = new HashMap<>();
            Map<String, List<IntentFilterInfo>> newPreferredFiltersPerPackage = getPreferredFiltersMap(receiver.mPackageManager);
            getChangedFilters(receiver.mLastPreferredFiltersPerPackage,
                              newPreferredFiltersPerPackage,
                              changedFilters, removedFilters);
            // The baseline is replaced before reporting, so the next broadcast diffs against this
            // snapshot.
            receiver.mLastPreferredFiltersPerPackage = newPreferredFiltersPerPackage;
            Map<String, List<IntentFilterInfo>> changedApps =
                           receiver.convertChangedFiltersToSupportedLinks(changedFilters);
            Map<String, List<IntentFilterInfo>> removedApps =
                           receiver.convertChangedFiltersToSupportedLinks(removedFilters);
            // The service is called only when at least one package with link filters changed or
            // was removed.
            if (changedApps.size() > 0 || removedApps.size() > 0)
              receiver.mArcIntentHelperService.onSupportedLinksChanged(
                changedApps, removedApps, 2);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Finishing here, on the main thread after the background work, ends the broadcast
            // held open by goAsync.
            pendingResult.finish();
        }
    }
}
