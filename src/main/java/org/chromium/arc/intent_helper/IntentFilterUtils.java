/*
 * Collects the intent filters of a package that look like share targets, file handlers or web URL
 * handlers, finds which filters were added or removed between two snapshots, and converts each
 * kept filter into the mojom IntentFilter struct. getPackageFilterInfo sorts every filter from
 * PackageManager with isShareTargetFilter, isFileFilter and isUrlFilter. Share and file filters
 * are tied to concrete activities through getCandidateActivities, which builds a probe Intent and
 * keeps only matches whose resolved filter equals the source filter. getChangedFilters compares
 * two package-to-filter maps, such as those built by getPackageFilterInfo or
 * getPreferredFiltersMap, through containsFilter. All members are static and share no state
 * between calls.
 */
package org.chromium.arc.intent_helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PatternMatcher;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.arc.mojom.AuthorityEntry;

/**
 * Utility class that extracts IntentFilter information from Android packages and sends this
 * information to ARC.
 */
class IntentFilterUtils {
    private static final String TAG = "IntentFilterUtils";

    /**
     * Builds the set of share targets to leave out, read from a framework string resource that
     * holds a flattened component name. If the resource is missing the set is empty, so nothing is
     * excluded; otherwise it holds exactly one element, whatever unflattenFromString returned.
     */
    private static Set<ComponentName> getExcludedShareTargets(Context context) {
        ComponentName shareTarget;
        try {
            // Framework string resource holding the Nearby Sharing component name.
            shareTarget =
                    ComponentName.unflattenFromString(
                            context.getResources().getString(17039868));
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, "NearbySharing component string not found");
            // A missing resource is logged at debug level and treated as "no exclusions" rather
            // than aborting the package scan.
            return Collections.emptySet();
        }
        return Collections.singleton(shareTarget);
    }

    /**
     * One filter entry per package. activityName and activityLabel are set only for share and file
     * filters from getPackageFilterInfo; URL filters and preferred filters leave both null, and
     * containsFilter treats null as a value that matches only another null.
     */
    protected static class IntentFilterInfo {
        String activityName;
        String activityLabel;
        IntentFilter filter;
    }

    /**
     * Linear scan that returns true when some entry has the same activityName and activityLabel
     * (both null or equal) and a filter equal under intentFilterEquals. Each call costs one pass
     * over listFilters, so getChangedFilters is quadratic in the filter count per package.
     */
    private static boolean containsFilter(
            List<IntentFilterInfo> listFilters, IntentFilterInfo filter) {
        for (IntentFilterInfo eachFilter : listFilters) {
            // Rejecting a one-sided null first guarantees that equals below is only reached when
            // both names are non-null or both are null.
            if ((eachFilter.activityName != null && filter.activityName == null)
                    || (eachFilter.activityName == null && filter.activityName != null)) {
                continue;
            }
            if (eachFilter.activityName != null
                    && filter.activityName != null
                    && !eachFilter.activityName.equals(filter.activityName)) {
                continue;
            }
            // Same null handling as for activityName, applied to the label.
            if ((eachFilter.activityLabel != null && filter.activityLabel == null)
                    || (eachFilter.activityLabel == null && filter.activityLabel != null)) {
                continue;
            }
            if (eachFilter.activityLabel != null
                    && filter.activityLabel != null
                    && !eachFilter.activityLabel.equals(filter.activityLabel)) {
                continue;
            }
            if (intentFilterEquals(eachFilter.filter, filter.filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares actions, categories, authorities, paths, schemes, types and scheme-specific parts:
     * first by count, then by checking that each of filter1's entries is present in filter2, so
     * order does not matter. Example: actions {SEND, SEND_MULTIPLE} and {SEND_MULTIPLE, SEND} are
     * equal. Priority and other filter fields are not compared. Both arguments must be non-null.
     */
    private static boolean intentFilterEquals(IntentFilter filter1, IntentFilter filter2) {
        // The count check is what makes the one-way membership loop enough: with equal counts and
        // every entry of filter1 found in filter2, the two sets of distinct entries are the same.
        if (filter1.countActions() != filter2.countActions()) {
            return false;
        }
        for (int i = 0; i < filter1.countActions(); ++i) {
            if (!filter2.hasAction(filter1.getAction(i))) {
                return false;
            }
        }

        if (filter1.countCategories() != filter2.countCategories()) {
            return false;
        }
        for (int i = 0; i < filter1.countCategories(); ++i) {
            if (!filter2.hasCategory(filter1.getCategory(i))) {
                return false;
            }
        }

        if (filter1.countDataAuthorities() != filter2.countDataAuthorities()) {
            return false;
        }
        for (int i = 0; i < filter1.countDataAuthorities(); ++i) {
            if (!filter2.hasDataAuthority(filter1.getDataAuthority(i))) {
                return false;
            }
        }

        if (filter1.countDataPaths() != filter2.countDataPaths()) {
            return false;
        }
        for (int i = 0; i < filter1.countDataPaths(); ++i) {
            if (!filter2.hasDataPath(filter1.getDataPath(i))) {
                return false;
            }
        }

        if (filter1.countDataSchemes() != filter2.countDataSchemes()) {
            return false;
        }
        for (int i = 0; i < filter1.countDataSchemes(); ++i) {
            if (!filter2.hasDataScheme(filter1.getDataScheme(i))) {
                return false;
            }
        }

        if (filter1.countDataTypes() != filter2.countDataTypes()) {
            return false;
        }
        for (int i = 0; i < filter1.countDataTypes(); ++i) {
            if (!filter2.hasDataType(filter1.getDataType(i))) {
                return false;
            }
        }

        if (filter1.countDataSchemeSpecificParts() != filter2.countDataSchemeSpecificParts()) {
            return false;
        }
        for (int i = 0; i < filter1.countDataSchemeSpecificParts(); ++i) {
            if (!filter2.hasDataSchemeSpecificPart(filter1.getDataSchemeSpecificPart(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Appends to addedMap the filters in newMap that have no equal entry in oldMap for the same
     * package, and to removedMap the reverse. Both result maps are only appended to, so pass empty
     * maps to get just this difference. Example: old {p: [A, B]} and new {p: [B, C], q: [D]} give
     * added {p: [C], q: [D]} and removed {p: [A]}.
     */
    protected static void getChangedFilters(
            Map<String, List<IntentFilterInfo>> oldMap,
            Map<String, List<IntentFilterInfo>> newMap,
            Map<String, List<IntentFilterInfo>> addedMap,
            Map<String, List<IntentFilterInfo>> removedMap) {
        for (Map.Entry<String, List<IntentFilterInfo>> entry : newMap.entrySet()) {
            String packageName = entry.getKey();
            List<IntentFilterInfo> listCurrentFilters = entry.getValue();
            if (oldMap.containsKey(packageName)) {
                List<IntentFilterInfo> oldFilters = oldMap.get(packageName);
                for (IntentFilterInfo currentFilter : listCurrentFilters) {
                    if (!containsFilter(oldFilters, currentFilter)) {
                        addToFiltersPerPackageMap(packageName, currentFilter, addedMap);
                    }
                }
                // The reverse pass is needed because a filter dropped from a package that is still
                // present never shows up while walking the current filters.
                for (IntentFilterInfo oldFilter : oldFilters) {
                    if (!containsFilter(listCurrentFilters, oldFilter)) {
                        addToFiltersPerPackageMap(packageName, oldFilter, removedMap);
                    }
                }
            } else {
                // A package that is new to newMap has all of its filters reported as added.
                for (IntentFilterInfo currentFilter : listCurrentFilters) {
                    addToFiltersPerPackageMap(packageName, currentFilter, addedMap);
                }
            }
        }

        // Packages that exist only in oldMap are never visited by the first loop, so all of their
        // filters are reported as removed here.
        for (Map.Entry<String, List<IntentFilterInfo>> entry : oldMap.entrySet()) {
            String packageName = entry.getKey();
            if (!newMap.containsKey(packageName)) {
                List<IntentFilterInfo> listOldFilters = entry.getValue();
                for (IntentFilterInfo oldFilter : listOldFilters) {
                    addToFiltersPerPackageMap(packageName, oldFilter, removedMap);
                }
            }
        }
    }

    /**
     * Creates the package's list on first use and appends; entries are never deduplicated here.
     */
    private static void addToFiltersPerPackageMap(
            String packageName,
            IntentFilterInfo filterInfo,
            Map<String, List<IntentFilterInfo>> filtersPerPackageMap) {
        if (!filtersPerPackageMap.containsKey(packageName)) {
            filtersPerPackageMap.put(packageName, new ArrayList<>());
        }
        filtersPerPackageMap.get(packageName).add(filterInfo);
    }

    /**
     * getPreferredActivities fills two parallel lists, and index i of the filter list pairs with
     * index i of the component list; a null package argument asks for every package. Entries are
     * grouped by the component's package and carry no activityName or label, so in containsFilter
     * they match only other entries without a name or label.
     */
    protected static Map<String, List<IntentFilterInfo>> getPreferredFiltersMap(PackageManager pm) {
        List<IntentFilter> preferredFilters = new ArrayList<>();
        List<ComponentName> preferredActivities = new ArrayList<>();
        pm.getPreferredActivities(preferredFilters, preferredActivities, null);

        HashMap<String, List<IntentFilterInfo>> prefFiltersMap = new HashMap<>();
        for (int i = 0; i < preferredFilters.size(); ++i) {
            String packageName = preferredActivities.get(i).getPackageName();
            IntentFilter filter = preferredFilters.get(i);
            IntentFilterInfo filterInfo = new IntentFilterInfo();
            filterInfo.filter = filter;

            addToFiltersPerPackageMap(packageName, filterInfo, prefFiltersMap);
        }
        return prefFiltersMap;
    }

    /**
     * Takes the trailing run of letters, digits, '_', '-' and '.' at the end of the path and
     * prefixes "test/test". Example: "/files/.*.pdf" ends in ".pdf" (the '*' stops the run),
     * giving "test/test.pdf". A path ending in another character, such as "/docs/.*", gives "".
     */
    private static String createTestPath(String path) {
        Matcher m = Pattern.compile("([a-zA-Z0-9\\_\\-\\.]+$)").matcher(path);
        if (m.find()) {
            return "test/test" + m.group(0);
        }
        return "";
    }

    /**
     * Queries the PackageManager for activities that may handle `filter`, doing our best to replicate
     * the expected URIs/MIME types to test `filter` against. Note that we only pick the first simple
     * glob path from the filter to test against, as well as the first data type. Therefore, this
     * query may return a superset of activities that can actually handle `filter`.
     *
     * Returns a map of ComponentNames as strings to Activity labels, or an empty map if none were
     * found.
     */
    private static Map<String, String> getCandidateActivities(
            String packageName, IntentFilter filter, PackageManager pm) {
        // Keys are activity class names and values are their labels; the empty map doubles as the
        // "nothing found" result.
        Map<String, String> candidateActivities = new HashMap<>();

        // If filter has no actions or has neither mimetypes nor a scheme+path, it is not likely a
        // share target.
        if (filter.countActions() == 0
                || (filter.countDataTypes() == 0 && filter.countDataPaths() == 0)) {
            return candidateActivities;
        }

        // If filter has multiple actions, just pick the first one as any query matches on an
        // action, making this safe.
        Intent intent = new Intent(filter.getAction(0));
        // Limits the query to the package being scanned, so only its own activities come back.
        intent.setPackage(packageName);

        // If there are any data types, just test against the first one.
        // * types can't be queried directly, so replace them with whatever.
        // If one isn't of the form type/subtype, we consider it to be an arbitrary top-level
        // type, and just append "/anytype" anyway.
        String uriMimeType = null;
        if (filter.countDataTypes() > 0) {
            uriMimeType = filter.getDataType(0).replaceAll("\\*", "anytype");
            if (!uriMimeType.contains("/")) {
                uriMimeType += "/anytype";
            }
        }

        // If there are any schemes, use the first one.
        // If we find a simple glob path, replace it with a test path built from its last segment.
        Uri uriData = null;
        if (filter.countDataSchemes() > 0) {
            uriData = Uri.parse(filter.getDataScheme(0) + "://");
            for (int i = 0; i < filter.countDataPaths(); ++i) {
                PatternMatcher patternMatcher = filter.getDataPath(i);
                String path = patternMatcher.getPath();
                if (patternMatcher.getType() == PatternMatcher.PATTERN_SIMPLE_GLOB) {
                    uriData = Uri.parse(filter.getDataScheme(0) + "://" + createTestPath(path));
                    break;
                }
            }
        }

        // setDataAndType is used when both are present because setData and setType each clear the
        // other. If neither is present, for example a filter with paths but no scheme or type, the
        // probe carries only action and package.
        if (uriData != null && uriMimeType != null) {
            intent.setDataAndType(uriData, uriMimeType);
        } else if (uriData == null && uriMimeType != null) {
            intent.setType(uriMimeType);
        } else if (uriData != null && uriMimeType == null) {
            intent.setData(uriData);
        }

        // GET_RESOLVED_FILTER fills resolveInfo.filter, which the equality check below needs.
        List<ResolveInfo> resolveInfoList =
                pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            IntentFilter iFilter = resolveInfo.filter;
            // The probe can also match other filters of the package; only activities whose matched
            // filter equals this exact filter are kept, so every candidate declares it.
            if (!intentFilterEquals(iFilter, filter)) {
                continue;
            }

            candidateActivities.put(
                    resolveInfo.activityInfo.name, resolveInfo.loadLabel(pm).toString());
        }
        return candidateActivities;
    }

    /**
     * Gets a list of relevant IntentFilters for a package. Only share target, file and URL filters
     * are included.
     *
     * IntentFilters for share target activities are duplicated within this structure, with each one
     * having a unique activityName that can be linked to the same activityLabel. URL filters are not
     * duplicated and do not have an activityName or activityLabel.
     */
    protected static List<IntentFilterInfo> getPackageFilterInfo(
            Context context, String packageName, PackageManager pm) {
        // activityShareFilterMap maps an activity name to its distinct share or file filters;
        // activityLabelMap maps the same names to labels for the final pass.
        Map<String, List<IntentFilter>> activityShareFilterMap = new HashMap<>();
        Map<String, String> activityLabelMap = new HashMap<>();
        List<IntentFilterInfo> listFilterInfo = new ArrayList<>();

        // Read once per call and checked against each candidate activity of this package.
        Set<ComponentName> excludedShareTargets = getExcludedShareTargets(context);

        List<IntentFilter> allFilters = pm.getAllIntentFilters(packageName);
        for (IntentFilter filter : allFilters) {
            Map<String, String> candidates;
            // Share and file filters are expanded per matching activity; every other filter is
            // kept only if it qualifies as a URL filter.
            if (isShareTargetFilter(filter) || isFileFilter(filter)) {
                candidates = getCandidateActivities(packageName, filter, pm);
                if (candidates.isEmpty()) {
                    continue;
                }
                // Labels are stored for every candidate, excluded ones included, but they are read
                // only for names that reach activityShareFilterMap.
                activityLabelMap.putAll(candidates);

                for (Map.Entry<String, String> maybeTarget : candidates.entrySet()) {
                    String activityName = maybeTarget.getKey();
                    if (!excludedShareTargets.contains(
                            new ComponentName(packageName, activityName))) {
                        if (!activityShareFilterMap.containsKey(activityName)) {
                            activityShareFilterMap.put(activityName, new ArrayList<>());
                        }

                        // Skips a filter equal to one already listed for the activity, so
                        // identical filters declared more than once yield a single entry.
                        boolean canAdd = true;
                        for (IntentFilter addedFilter : activityShareFilterMap.get(activityName)) {
                            if (intentFilterEquals(filter, addedFilter)) {
                                canAdd = false;
                            }
                        }

                        if (canAdd) {
                            activityShareFilterMap.get(activityName).add(filter);
                        }
                    }
                }
            } else {
                // URL filters are added once, with no activity name or label, in the order
                // PackageManager returned them.
                if (isUrlFilter(filter)) {
                    IntentFilterInfo filterInfo = new IntentFilterInfo();
                    filterInfo.filter = filter;
                    listFilterInfo.add(filterInfo);
                }
            }
        }

        // Share and file entries come after all URL entries, one per (activity, filter) pair;
        // activity order follows HashMap iteration and is not fixed.
        for (String activityName : activityShareFilterMap.keySet()) {
            for (IntentFilter filter : activityShareFilterMap.get(activityName)) {
                IntentFilterInfo filterInfo = new IntentFilterInfo();
                filterInfo.activityName = activityName;
                filterInfo.activityLabel = activityLabelMap.get(activityName);
                filterInfo.filter = filter;
                listFilterInfo.add(filterInfo);
            }
        }

        return listFilterInfo;
    }

    // We only detect browsable VIEW filters for the standard "http" or "https" schemes that have
    // no scheme-specific parts and no mimetypes.
    protected static boolean isUrlFilter(IntentFilter filter) {
        // Example: VIEW plus BROWSABLE plus scheme "https" with a host is a URL filter; the same
        // filter with type "text/html" added is not.
        return filter.hasAction(Intent.ACTION_VIEW)
                && filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                && (filter.hasDataScheme("http") || filter.hasDataScheme("https"))
                && filter.countDataSchemeSpecificParts() == 0
                && filter.countDataTypes() == 0;
    }

    // An IntentFilter is considered a share target if it has:
    // - a SEND or SEND_MULTIPLE action,
    // - one or more mimetypes,
    // - no schemes, paths or authorities.
    protected static boolean isShareTargetFilter(IntentFilter filter) {
        return (filter.hasAction(Intent.ACTION_SEND)
                        || filter.hasAction(Intent.ACTION_SEND_MULTIPLE))
                && filter.countDataTypes() > 0
                && filter.countDataSchemes() == 0
                && filter.countDataPaths() == 0
                && filter.countDataAuthorities() == 0;
    }

    // An IntentFilter is considered a file filter if it has any of the following characteristics:
    // -VIEW action and at least one mimetype in Android,
    // -VIEW action and content uri scheme supported by ARC++
    private static boolean isFileFilter(IntentFilter filter) {
        // Filters on VIEW and having at least one MIMETYPE.
        boolean filterMimeType =
                filter.hasAction(Intent.ACTION_VIEW)
                        && filter.countDataTypes() > 0
                        && filter.countDataPaths() == 0
                        && filter.countDataAuthorities() == 0
                        // Or does not require any scheme or requires the "content" scheme.
                        && (filter.countDataSchemes() == 0 || filter.hasDataScheme("content"));

        // Filters on VIEW and the specific "content://*/*" URI pattern that
        // Android uses.
        boolean filterContentUris =
                filter.hasAction(Intent.ACTION_VIEW)
                        // Filter file-related URIs on any host name.
                        && (filter.getHostsList().size() == 0 || filter.getHostsList().contains("*"))
                        // ...that have at least one path (hosts may be present or absent).
                        && filter.hasDataScheme("content")
                        && filter.countDataPaths() > 0
                        // ...with a MIME type of "*" or "*/*" (all MIME-types) or no MIME-type.
                        //  hasDataType returns false if it is not present.
                        && (filter.countDataTypes() == 0
                                || filter.hasDataType("*")
                                || filter.hasDataType("*/*"));

        // Accepts two shapes: VIEW with a type such as "application/pdf", no paths or authorities,
        // and no scheme or the "content" scheme; or VIEW on "content" with at least one path, host
        // absent or "*", and no type or a wildcard type.
        return filterMimeType || filterContentUris;
    }

    /**
     * Copies actions, categories, schemes, types, each authority's host and port, and each path's
     * pattern and type into a new mojom struct. Activity name and label are assigned only when
     * non-null and otherwise keep the struct's defaults. Scheme-specific parts and priority are
     * not carried over.
     */
    protected static org.chromium.arc.mojom.IntentFilter convertIntentFilterToMojo(
            String packageName, IntentFilterInfo info) {
        org.chromium.arc.mojom.IntentFilter filter = new org.chromium.arc.mojom.IntentFilter();
        filter.packageName = packageName;

        IntentFilter platformFilter = info.filter;
        // iteratorToStringArray turns a null iterator into an empty array, so these fields are
        // always non-null arrays.
        filter.actions = iteratorToStringArray(platformFilter.actionsIterator());
        filter.categories = iteratorToStringArray(platformFilter.categoriesIterator());
        filter.dataSchemes = iteratorToStringArray(platformFilter.schemesIterator());
        filter.mimeTypes = iteratorToStringArray(platformFilter.typesIterator());
        AuthorityEntry[] dataAuthorities =
                new AuthorityEntry[platformFilter.countDataAuthorities()];
        // Authorities and paths are copied by index into arrays presized to their counts, so the
        // mojom order matches the filter's order.
        for (int i = 0; i < platformFilter.countDataAuthorities(); ++i) {
            AuthorityEntry mojoAuthorityEntry = new AuthorityEntry();
            mojoAuthorityEntry.host = platformFilter.getDataAuthority(i).getHost();
            mojoAuthorityEntry.port = platformFilter.getDataAuthority(i).getPort();
            dataAuthorities[i] = mojoAuthorityEntry;
        }
        filter.dataAuthorities = dataAuthorities;
        org.chromium.arc.mojom.PatternMatcher[] dataPaths =
                new org.chromium.arc.mojom.PatternMatcher[platformFilter.countDataPaths()];
        for (int i = 0; i < platformFilter.countDataPaths(); ++i) {
            org.chromium.arc.mojom.PatternMatcher mojoPattern =
                    new org.chromium.arc.mojom.PatternMatcher();
            mojoPattern.pattern = platformFilter.getDataPath(i).getPath();
            mojoPattern.type = platformFilter.getDataPath(i).getType();
            dataPaths[i] = mojoPattern;
        }
        filter.dataPaths = dataPaths;
        if (info.activityName != null) {
            filter.activityName = info.activityName;
        }
        if (info.activityLabel != null) {
            filter.activityLabel = info.activityLabel;
        }
        return filter;
    }

    // If the iterator is null, an empty array is returned.
    private static String[] iteratorToStringArray(Iterator<String> iterator) {
        // The filter's iterator accessors can return null when a list is absent, and an empty
        // array keeps the mojom fields non-null.
        if (iterator == null) {
            return new String[0];
        }
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list.toArray(new String[0]);
    }
}
