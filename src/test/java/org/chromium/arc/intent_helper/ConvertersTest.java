/*
 * Robolectric tests of three static converters: IntentToUrlConverter turns intents into URL
 * strings, OpenInChromeRequests turns them into browser request intents and geo URIs into map
 * URLs, and IntentToSettingsPageConverter turns them into settings page numbers. Each assertion
 * fixes one input and its exact expected output, so together they record the encoding, priority
 * and rejection rules, such as which schemes pass and when null or -1 comes back.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that turn intents into URLs, browser requests and settings pages. */
@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * A mail SEND with one recipient, one cc and a subject but no body.
     */
    private static Intent mail() {
        return new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"a@x.org"})
                .putExtra(Intent.EXTRA_CC, new String[] {"c@x.org"})
                .putExtra(Intent.EXTRA_SUBJECT, "Hi there");
    }

    @Test
    public void urlConverterBuildsMailMapsCalendarAndSearchUrls() {
        // The recipient becomes the mailto path and cc and subject become query parameters; '@' is
        // encoded as %40 and the space as %20.
        assertEquals("mailto:a%40x.org?cc=c%40x.org&subject=Hi%20there",
                IntentToUrlConverter.convertToUrlString(mail()));
        // Recipients come from the data, with the comma encoded as %2C; EXTRA_SUBJECT replaces the
        // subject in the data, while the body is kept from it.
        assertEquals("mailto:b%40x.org%2Cd%40x.org?subject=From%20extra&body=hello",
                IntentToUrlConverter.convertToUrlString(
                        view("mailto:b@x.org,d@x.org?subject=ignored&body=hello")
                                .putExtra(Intent.EXTRA_SUBJECT, "From extra")));

        // Coordinates become the ll parameter with the comma as %2C, and the z parameter is
        // carried over.
        assertEquals("https://maps.google.com/maps?ll=37.4%2C-122.1&z=12",
                IntentToUrlConverter.convertToUrlString(view("geo:37.4,-122.1?z=12")));
        // A 0,0 point with a query drops the coordinates and keeps q.
        assertEquals("https://maps.google.com/maps?q=Paris",
                IntentToUrlConverter.convertToUrlString(view("geo:0,0?q=Paris")));
        // A 0,0 point with no parameters still yields the maps URL with an empty query after "?".
        assertEquals("https://maps.google.com/maps?",
                IntentToUrlConverter.convertToUrlString(view("geo:0,0")));

        // An all-day event is written as a date-only begin and end pair joined by an encoded
        // slash, and the recurrence rule is prefixed with "RRULE:" and encoded.
        assertEquals("https://www.google.com/calendar/event?action=TEMPLATE&text=Launch"
                + "&dates=20240102%2F20240103&recur=RRULE%3AFREQ%3DDAILY",
                IntentToUrlConverter.convertToUrlString(new Intent(Intent.ACTION_INSERT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra(CalendarContract.Events.TITLE, "Launch")
                        .putExtra(CalendarContract.Events.ALL_DAY, true)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 1704153600000L)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 1704240000000L)
                        .putExtra(CalendarContract.Events.RRULE, "FREQ=DAILY")));

        // A web search whose query is a URL opens that URL; a plain search encodes it as a search
        // query; a search with no query gives the search home page.
        assertEquals("https://example.com/", IntentToUrlConverter.convertToUrlString(
                new Intent(Intent.ACTION_WEB_SEARCH)
                        .putExtra(SearchManager.QUERY, "https://example.com/")));
        assertEquals("https://www.google.com/search?q=https%3A%2F%2Fexample.com%2F",
                IntentToUrlConverter.convertToUrlString(new Intent(Intent.ACTION_SEARCH)
                        .putExtra(SearchManager.QUERY, "https://example.com/")));
        assertEquals("https://www.google.com/",
                IntentToUrlConverter.convertToUrlString(new Intent(Intent.ACTION_SEARCH)));
    }

    @Test
    public void urlConverterAcceptsOnlyHttpsOrLocalWebAppsAndNeedsData() {
        final String startWebApp =
                "com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP";
        // A web app URL passes only over https or, as here, http to localhost; plain http to
        // another host gives null.
        assertEquals("http://localhost:8000/", IntentToUrlConverter.convertToUrlString(
                new Intent(startWebApp).putExtra("org.chromium.chrome.browser.webapp_url",
                        "http://localhost:8000/")));
        assertNull(IntentToUrlConverter.convertToUrlString(new Intent(startWebApp)
                .putExtra("org.chromium.chrome.browser.webapp_url", "http://example.com/")));
        // null without data: a text SEND with no URI and a VIEW with no data; a content URI passes
        // through as it is.
        assertNull(IntentToUrlConverter.convertToUrlString(
                new Intent(Intent.ACTION_SEND).setType("text/plain")));
        assertNull(IntentToUrlConverter.convertToUrlString(new Intent(Intent.ACTION_VIEW)));
        assertEquals("content://docs/1",
                IntentToUrlConverter.convertToUrlString(view("content://docs/1")));
    }

    @Test
    public void browserRequestsOpenUrlsSearchesAndMaps() {
        assertEquals("https://example.com/", OpenInChromeRequests.fromIntent(
                new Intent(Intent.ACTION_WEB_SEARCH)
                        .putExtra(SearchManager.QUERY, "https://example.com/"))
                .getStringExtra("url"));
        final Intent search = OpenInChromeRequests.fromIntent(
                new Intent("android.search.action.GLOBAL_SEARCH")
                        .putExtra(SearchManager.QUERY, "https://example.com/"));
        assertEquals("org.chromium.arc.intent_helper.OPEN_SEARCH", search.getAction());

        // Unlike convertToUrlString, this URL keeps '@' unencoded but still encodes the space.
        assertEquals("mailto:a@x.org?cc=c@x.org&subject=Hi%20there",
                OpenInChromeRequests.fromIntent(mail()).getStringExtra("url"));

        // The uncertainty parameter ;u=35 is dropped and the requested zoom 25 is capped at 19,
        // giving map=19.
        assertEquals("https://www.openstreetmap.org/?mlat=37.7&mlon=-122.4#map=19/37.7/-122.4",
                OpenInChromeRequests.buildOpenStreetMapUrl(Uri.parse("geo:37.7,-122.4;u=35?z=25")));
        // A 0,0 point whose query is "lat,lon(label)" takes its coordinates from the query, drops
        // the label and uses zoom 15.
        assertEquals("https://www.openstreetmap.org/?mlat=1.5&mlon=2.5#map=15/1.5/2.5",
                OpenInChromeRequests.buildOpenStreetMapUrl(Uri.parse("geo:0,0?q=1.5,2.5(Cafe)")));
        // A query that is not coordinates becomes a search: '+' decodes to a space, which is
        // re-encoded as %20.
        assertEquals("https://www.openstreetmap.org/search?query=Caf%C3%A9%20Paris",
                OpenInChromeRequests.buildOpenStreetMapUrl(Uri.parse("geo:0,0?q=Caf%C3%A9+Paris")));
        // A latitude of 95 is out of range, so only the site's home page is returned.
        assertEquals("https://www.openstreetmap.org/",
                OpenInChromeRequests.buildOpenStreetMapUrl(Uri.parse("geo:95,0")));
        assertNull(OpenInChromeRequests.fromIntent(new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void browserRequestsStartWebApksOnlyForSafeUrls() {
        // A WebAPK share becomes OPEN_WEBAPK carrying the package, the URL, the SEND action and
        // the shared text.
        final Intent share = OpenInChromeRequests.fromIntent(
                view("https://app.example/").putExtra(
                        "org.chromium.chrome.browser.webapk_package_name", "org.chromium.webapk.a")
                        .putExtra("org.chromium.webapk.selected_share_target_activity_class_name",
                                "org.chromium.webapk.a.Share")
                        .putExtra(Intent.EXTRA_TEXT, "look"));
        assertEquals("org.chromium.arc.intent_helper.OPEN_WEBAPK", share.getAction());
        assertEquals("org.chromium.webapk.a", share.getStringExtra("webapk_package"));
        assertEquals("https://app.example/", share.getStringExtra("url"));
        assertEquals(Intent.ACTION_SEND, share.getStringExtra("share_action"));
        assertEquals("look", share.getStringExtra("text"));

        // A WebAPK request for a plain http URL gives null.
        assertNull(OpenInChromeRequests.fromIntent(
                new Intent("com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP",
                        Uri.parse("http://example.com/")).putExtra(
                        "org.chromium.chrome.browser.webapk_package_name", "org.chromium.webapk.a")));
        // The trusted web activity extra turns a VIEW of an https URL into OPEN_WEB_APP.
        assertEquals("org.chromium.arc.intent_helper.OPEN_WEB_APP", OpenInChromeRequests.fromIntent(
                view("https://app.example/").putExtra(
                        "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", true))
                .getAction());
    }

    @Test
    public void settingsPagesComeFromTheActionFirstThenExactViewData() {
        // The action decides the page even when the data names another one.
        assertEquals(5, IntentToSettingsPageConverter.convertToSettingsPage(
                new Intent(Settings.ACTION_DISPLAY_SETTINGS, Uri.parse("about:history"))));
        // A VIEW of a settings URI maps by its path, with the query ignored here; "display/" with
        // a trailing slash matches nothing and gives -1.
        assertEquals(22, IntentToSettingsPageConverter.convertToSettingsPage(
                view("about:settings/networks?type=VPN")));
        assertEquals(-1, IntentToSettingsPageConverter.convertToSettingsPage(
                view("about:settings/display/")));
        // Data that maps under VIEW gives -1 under another action.
        assertEquals(-1, IntentToSettingsPageConverter.convertToSettingsPage(
                new Intent(Intent.ACTION_EDIT, Uri.parse("about:history"))));
    }
}
