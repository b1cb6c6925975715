/*
 * Checks the service's icon, handler list and preferred handler requests against apps installed
 * through ServiceTestBase helpers. Each test installs apps with view filters, calls the service
 * and compares handler lists flattened to package/activity/actionType strings. Answers arrive
 * through callbacks that store them in one-element arrays.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.arc.mojom.ActivityIcon;
import org.chromium.arc.mojom.ActivityName;
import org.chromium.arc.mojom.IntentHandlerInfo;
import org.chromium.arc.mojom.IntentInfo;
import org.chromium.arc.mojom.UrlWithMimeType;
import org.junit.Test;

/** Jobs 12 to 14: icons, handler lists and the preferred handler the user picks. */
public class HandlersTest extends ServiceTestBase {
    private static ActivityName activity(String packageName, String activityName) {
        final ActivityName name = new ActivityName();
        name.packageName = packageName;
        name.activityName = activityName;
        return name;
    }

    /**
     * Flattens each handler, e.g. to "com.example.a/com.example.a.Main/0", so a whole list
     * compares in one assertion.
     */
    private static List<String> handlerNames(IntentHandlerInfo[] handlers) {
        final List<String> names = new ArrayList<>();
        for (IntentHandlerInfo handler : handlers) {
            names.add(handler.packageName + "/" + handler.activityName + "/" + handler.actionType);
        }
        return names;
    }

    /**
     * The one-element array lets the lambda store the answer. Reading it right after the call only
     * works if the service answers before returning; otherwise this returns null.
     */
    private IntentHandlerInfo[] intentHandlers() {
        final IntentInfo info = new IntentInfo();
        info.action = Intent.ACTION_VIEW;
        info.data = "ftp://example.com/file";
        final IntentHandlerInfo[][] answer = new IntentHandlerInfo[1][];
        service.requestIntentHandlerList(info, handlers -> answer[0] = handlers);
        return answer[0];
    }

    private IntentHandlerInfo[] urlHandlers(String url) {
        final IntentHandlerInfo[][] answer = new IntentHandlerInfo[1][];
        service.requestUrlHandlerList(url, handlers -> answer[0] = handlers);
        return answer[0];
    }

    // Job 12
    @Test
    public void iconsComeOnePerActivityAsBgraAndPng() {
        final ActivityIcon[][] answer = new ActivityIcon[1][];
        service.requestActivityIcons(new ActivityName[] {
                activity(app.getPackageName(), ArcIntentHelperActivity.class.getName()),
                activity("com.example.missing", "com.example.missing.Main")},
                7, icons -> answer[0] = icons);

        // The activity of a package that is not installed still gets an icon. Answers keep request
        // order, so the missing package is second.
        assertEquals(2, answer[0].length);
        assertEquals("com.example.missing", answer[0][1].activity.packageName);
        for (ActivityIcon icon : answer[0]) {
            assertEquals(96, icon.width);
            // The raw buffer holds 4 bytes per pixel: 96 × 96 × 4 = 36864.
            assertEquals(96 * 96 * 4, icon.icon.length);
            final Bitmap png = BitmapFactory.decodeByteArray(
                    icon.iconPngData.iconPng, 0, icon.iconPngData.iconPng.length);
            final int argb = png.getPixel(48, 48);
            // Byte offset of pixel (48, 48) in the row-major buffer: (48 × 96 + 48) × 4 = 18624.
            final int at = (48 * 96 + 48) * 4;
            // Blue at +0, red at +2 and alpha at +3 show the raw bytes are in BGRA order while the
            // PNG decodes as ARGB; green at +1 is not checked.
            assertEquals(Color.blue(argb), icon.icon[at] & 0xff);
            assertEquals(Color.red(argb), icon.icon[at + 2] & 0xff);
            assertEquals(Color.alpha(argb), icon.icon[at + 3] & 0xff);
        }
    }

    // Job 13
    @Test
    public void intentHandlersLeaveOutDeniedPackagesAndRepeatsOfAPackage() {
        installApp("com.example.a", "com.example.a.Main", null, viewFilter("ftp", null));
        installApp("com.example.b", "com.example.b.Main", null, viewFilter("ftp", null));
        // A second activity of b with the same filter, so b matches the intent twice.
        packages().addActivityIfNotPresent(new ComponentName("com.example.b", "com.example.b.Other"));
        packages().addIntentFilterForActivity(
                new ComponentName("com.example.b", "com.example.b.Other"), viewFilter("ftp", null));
        installApp("com.google.android.contacts", "com.google.android.contacts.Main", null,
                viewFilter("ftp", null));

        // Only b's first activity is expected, one entry per package. The third installed package
        // is left out altogether, though its filter matches.
        assertEquals(Arrays.asList("com.example.a/com.example.a.Main/0",
                "com.example.b/com.example.b.Main/0"), handlerNames(intentHandlers()));
    }

    @Test
    public void singleUnverifiedHandlerIsPreferredOnlyAsAPreferredActivity() {
        final ComponentName a =
                installApp("com.example.a", "com.example.a.Main", null, viewFilter("ftp", null));
        // A lone handler is not marked preferred just for being the only match.
        assertFalse(intentHandlers()[0].isPreferred);

        app.getPackageManager().addPreferredActivity(viewFilter("ftp", null), 0,
                new ComponentName[] {a}, a);

        assertTrue(intentHandlers()[0].isPreferred);
    }

    @Test
    public void urlHandlersFallBackToTheFallbackUrlThenToTheStore() {
        installApp("com.example.browser", "com.example.browser.Main", null,
                viewFilter("https", null));
        installApp("com.android.vending", "com.android.vending.Details", null,
                viewFilter("market", "details"));

        // The intent URI names a scheme no app handles, plus an encoded fallback URL. The browser
        // that takes https comes first, followed by this app's own ArcIntentHelperActivity.
        final IntentHandlerInfo[] fallback = urlHandlers("intent://x#Intent;scheme=nothing;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2F;end");
        assertEquals(Arrays.asList("com.example.browser/com.example.browser.Main/0",
                "org.chromium.arc.intent_helper/"
                        + "org.chromium.arc.intent_helper.ArcIntentHelperActivity/0"),
                handlerNames(fallback));
        // The fallback URL comes back decoded.
        assertEquals("https://example.com/", fallback[0].fallbackUrl);

        // With an unknown package and no fallback URL, only the store's details activity is
        // offered, with a fallback pointing at that package's details page.
        final IntentHandlerInfo[] store =
                urlHandlers("intent://x#Intent;scheme=nothing;package=com.example.gone;end");
        assertEquals(Arrays.asList("com.android.vending/com.android.vending.Details/0"),
                handlerNames(store));
        assertEquals("market://details?id=com.example.gone", store[0].fallbackUrl);
    }

    @Test
    public void urlListHandlersQueryViewThenSendMultipleThroughTheFileProvider() throws Exception {
        // This filter takes only content URIs while the inputs are file URLs, so the expected view
        // entry depends on the URLs being turned into content URIs first.
        final IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        view.addDataType("image/*");
        final IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        installApp("com.example.gallery", "com.example.gallery.Main", null, view, send);
        // Despite its name, this filter takes only image/png.
        final IntentFilter textOnly = new IntentFilter(Intent.ACTION_VIEW);
        textOnly.addCategory(Intent.CATEGORY_DEFAULT);
        textOnly.addDataScheme("content");
        textOnly.addDataType("image/png");
        installApp("com.example.png", "com.example.png.Main", null, textOnly);

        final UrlWithMimeType jpeg = new UrlWithMimeType();
        jpeg.url = "file:///sdcard/a.jpg";
        jpeg.mimeType = "image/jpeg";
        final UrlWithMimeType png = new UrlWithMimeType();
        png.url = "file:///sdcard/b.png";
        png.mimeType = "image/png";
        final IntentHandlerInfo[][] answer = new IntentHandlerInfo[1][];
        service.requestUrlListHandlerList(
                new UrlWithMimeType[] {jpeg, png}, handlers -> answer[0] = handlers);

        // The gallery appears once per action type, 0 and 2, matching its view and send-multiple
        // filters. The png-only app is left out because it cannot take a.jpg, so a handler must
        // accept every item.
        assertEquals(Arrays.asList("com.example.gallery/com.example.gallery.Main/0",
                "com.example.gallery/com.example.gallery.Main/2"), handlerNames(answer[0]));
    }

    // Job 14
    @Test
    public void pickedHandlerBecomesPreferredWithVerifiedLinks() {
        installApp("com.example.a", "com.example.a.Main", null, viewFilter("https", "example.com"));
        final ComponentName b = installApp("com.example.b", "com.example.b.Main", null,
                viewFilter("https", "example.com"));
        // The list is requested before the pick, and the preferred filter asserted below carries
        // this URL's scheme and host.
        urlHandlers("https://example.com/news");

        service.addPreferredPackage("com.example.b");

        final List<IntentFilter> filters = new ArrayList<>();
        final List<ComponentName> components = new ArrayList<>();
        app.getPackageManager().getPreferredActivities(filters, components, "com.example.b");
        // Only b becomes the preferred activity, though a has the same filter.
        assertEquals(Arrays.asList(b), components);
        assertTrue(filters.get(0).hasDataScheme("https"));
        assertEquals("example.com", filters.get(0).getDataAuthority(0).getHost());
        // Picking also sets b's link verification status to always.
        assertEquals(PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS,
                app.getPackageManager().getIntentVerificationStatusAsUser(
                        "com.example.b", Process.myUserHandle().getIdentifier()));
    }
}
