/*
 * Tests three static helpers of IntentFilterUtils under Robolectric: which of a package's declared
 * filters are kept, how two package-to-filter snapshots are diffed into added and removed maps,
 * and how one filter becomes a mojom IntentFilter. Filters are built with the local helpers or
 * ServiceTestBase.viewFilter and installed through ServiceTestBase.installApp, so the code under
 * test reads Robolectric's package manager. Results are compared as strings from describe. That
 * string records only the activity name, first action, first MIME type and first scheme of each
 * filter, so differences in later entries, authorities or paths don't show in those assertions.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.PatternMatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.arc.intent_helper.IntentFilterUtils.IntentFilterInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which filters reach the host, how snapshots are diffed, and their mojom form. */
@RunWith(RobolectricTestRunner.class)
public class IntentFilterUtilsTest {
    /**
     * Builds a filter with one action and the DEFAULT category, adding a MIME type and a scheme
     * only when they are non-null; addDataType can throw MalformedMimeTypeException on a bad type,
     * hence the throws clause.
     */
    private static IntentFilter filter(String action, String type, String scheme) throws Exception {
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        if (scheme != null) filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * Pairs a filter with an activity name and leaves activityLabel unset; a null activity is
     * allowed and prints as "null" in describe.
     */
    private static IntentFilterInfo info(IntentFilter filter, String activity) {
        final IntentFilterInfo info = new IntentFilterInfo();
        info.filter = filter;
        info.activityName = activity;
        return info;
    }

    private static String describe(List<IntentFilterInfo> infos) {
        final StringBuilder text = new StringBuilder();
        for (IntentFilterInfo info : infos) {
            text.append(info.activityName).append(':').append(info.filter.getAction(0))
                    .append(info.filter.countDataTypes() > 0 ? " " + info.filter.getDataType(0) : "")
                    .append(info.filter.countDataSchemes() > 0
                            ? " " + info.filter.getDataScheme(0) : "")
                    .append(';');
        }
        return text.toString();
    }

    @Test
    public void packageFiltersKeepUrlShareAndFileFiltersWithTheirActivities() throws Exception {
        final IntentFilter url = ServiceTestBase.viewFilter("https", "example.com");
        final IntentFilter share = filter(Intent.ACTION_SEND, "image/*", null);
        final IntentFilter file = filter(Intent.ACTION_VIEW, "application/pdf", null);
        final IntentFilter content = filter(Intent.ACTION_VIEW, null, "content");
        // describe does not print the path, so in the expected string only the content scheme
        // marks this entry.
        content.addDataPath(".*\\.txt", PatternMatcher.PATTERN_SIMPLE_GLOB);
        final IntentFilter typedWeb = filter(Intent.ACTION_VIEW, "text/html", "https");
        final IntentFilter custom = ServiceTestBase.viewFilter("myapp", null);
        ServiceTestBase.installApp("com.example.app", "com.example.app.Main", null,
                url, share, file, content, typedWeb, custom, filter(Intent.ACTION_SEND, "image/*", null));

        final List<IntentFilterInfo> infos = IntentFilterUtils.getPackageFilterInfo(
                RuntimeEnvironment.getApplication(), "com.example.app",
                RuntimeEnvironment.getApplication().getPackageManager());

        assertEquals("null:android.intent.action.VIEW https;"
                + "com.example.app.Main:android.intent.action.SEND image;"
                + "com.example.app.Main:android.intent.action.VIEW application/pdf;"
                + "com.example.app.Main:android.intent.action.VIEW content;", describe(infos));
    }

    @Test
    public void changedFiltersAreThoseOnOnlyOneSide() throws Exception {
        final IntentFilter a = filter(Intent.ACTION_SEND, "image/*", null);
        final IntentFilter b = filter(Intent.ACTION_SEND, "text/*", null);
        final IntentFilter c = filter(Intent.ACTION_SEND, "video/*", null);
        final IntentFilter d = filter(Intent.ACTION_VIEW, null, "https");
        final Map<String, List<IntentFilterInfo>> oldMap = new HashMap<>();
        oldMap.put("p", List.of(info(a, "p.A"), info(b, "p.A")));
        oldMap.put("gone", List.of(info(a, null)));
        final Map<String, List<IntentFilterInfo>> newMap = new HashMap<>();
        // The new "p" list uses a fresh filter equal in content to b, and b is expected to count
        // as unchanged; filter a moves from p.A to p.B, which counts as one removal and one
        // addition.
        newMap.put("p", List.of(info(filter(Intent.ACTION_SEND, "text/*", null), "p.A"),
                info(c, "p.A"), info(a, "p.B")));
        newMap.put("q", List.of(info(d, null)));
        final Map<String, List<IntentFilterInfo>> added = new HashMap<>();
        final Map<String, List<IntentFilterInfo>> removed = new HashMap<>();

        IntentFilterUtils.getChangedFilters(oldMap, newMap, added, removed);

        // Traced: added p holds c under p.A and a under p.B; added q holds d, since q exists only
        // in newMap; removed p holds a under p.A; removed gone holds a, since gone exists only in
        // oldMap.
        assertEquals("p.A:android.intent.action.SEND video;"
                + "p.B:android.intent.action.SEND image;", describe(added.get("p")));
        assertEquals("null:android.intent.action.VIEW https;", describe(added.get("q")));
        assertEquals("p.A:android.intent.action.SEND image;", describe(removed.get("p")));
        assertEquals("null:android.intent.action.SEND image;", describe(removed.get("gone")));
        // A size of 2 in each map shows that no other package keys were added.
        assertEquals(2, added.size());
        assertEquals(2, removed.size());
    }

    @Test
    public void mojomFilterCarriesAuthoritiesPathsAndNamesWhenSet() throws Exception {
        final IntentFilter filter = ServiceTestBase.viewFilter("https", null);
        // The port goes in as the string "8080" and is expected back as the int 8080 in
        // dataAuthorities.
        filter.addDataAuthority("example.com", "8080");
        filter.addDataPath("/docs/", PatternMatcher.PATTERN_PREFIX);
        final IntentFilterInfo info = info(filter, null);

        final org.chromium.arc.mojom.IntentFilter mojo =
                IntentFilterUtils.convertIntentFilterToMojo("com.example.app", info);

        assertEquals("com.example.app", mojo.packageName);
        assertArrayEquals(new String[] {Intent.ACTION_VIEW}, mojo.actions);
        assertArrayEquals(new String[] {"https"}, mojo.dataSchemes);
        // A filter with no MIME types is expected to give an empty array, not null.
        assertEquals(0, mojo.mimeTypes.length);
        assertEquals("example.com", mojo.dataAuthorities[0].host);
        assertEquals(8080, mojo.dataAuthorities[0].port);
        assertEquals("/docs/", mojo.dataPaths[0].pattern);
        assertEquals(PatternMatcher.PATTERN_PREFIX, mojo.dataPaths[0].type);
        // With no activity name set, the mojom activityName stays null; the next step reuses the
        // same info after filling in a name and a label.
        assertNull(mojo.activityName);

        info.activityName = "com.example.app.Main";
        info.activityLabel = "Main";
        assertEquals("Main",
                IntentFilterUtils.convertIntentFilterToMojo("com.example.app", info).activityLabel);
    }
}
