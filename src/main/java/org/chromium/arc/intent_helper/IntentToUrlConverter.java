/*
 * Turns an Intent into a URL string, or null when no rule matches, through one public entry point,
 * convertToUrlString, which dispatches on the action and, for some actions, on the MIME type or
 * data scheme. Mail intents are rebuilt as a mailto URI by merging extras with any parsed mailto
 * data. Geo URIs, calendar event intents and search intents are rewritten as web URLs, while view
 * and NFC intents pass their data through unchanged. All helpers are stateless except two shared
 * date formatters pinned to GMT, which only the calendar builder uses.
 */
package org.chromium.arc.intent_helper;

import android.app.SearchManager;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collection of static methods which convert an Intent to a URL if possible.
 */
public class IntentToUrlConverter {

    /**
     * Formats instants as UTC date-times; the 'Z' is a literal in the pattern, so it is only
     * correct because the static block below sets the zone to GMT.
     */
    private static final SimpleDateFormat DATE_TIME_FORMATTER =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

    static {
        DATE_TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Date-only form used for all-day events, also forced to GMT so the day does not shift with
     * the device's zone.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd",
            Locale.US);

    static {
        DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /** Disallow creating instances. */
    private IntentToUrlConverter() {
    }

    /**
     * Merges the list of send-to addresses from the given URI and EXTRA_EMAIL.
     */
    private static List<String> mergeToList(MailTo uri, Bundle extras) {
        // Extras are added first and URI addresses second, so EXTRA_EMAIL entries lead the list;
        // an address present in both sources appears twice.
        List<String> toList = new ArrayList<String>();
        if (extras != null && extras.containsKey(Intent.EXTRA_EMAIL)) {
            Collections.addAll(toList, extras.getStringArray(Intent.EXTRA_EMAIL));
        }
        if (uri != null) {
            String path = uri.getTo();
            // The mailto recipient field is comma-separated, so "a@x,b@y" becomes two entries.
            if (path != null) Collections.addAll(toList, TextUtils.split(path, ","));
        }
        return toList;
    }

    /**
     * Merges the list of BCC addresses from the given URI and EXTRA_BCC.
     */
    private static List<String> mergeBccList(MailTo uri, Bundle extras) {
        List<String> bccList = new ArrayList<String>();
        if (extras != null && extras.containsKey(Intent.EXTRA_BCC)) {
            Collections.addAll(bccList, extras.getStringArray(Intent.EXTRA_BCC));
        }
        if (uri != null) {
            String bcc = getBcc(uri);
            // The bcc header is comma-separated like the other address fields, and is absent
            // (null) when the URI carries none.
            if (bcc != null) Collections.addAll(bccList, TextUtils.split(bcc, ","));
        }
        return bccList;
    }

    /**
     * Merges the list of CC addresses from the given URI and EXTRA_CC.
     */
    private static List<String> mergeCcList(MailTo uri, Bundle extras) {
        List<String> ccList = new ArrayList<String>();
        if (extras != null && extras.containsKey(Intent.EXTRA_CC)) {
            Collections.addAll(ccList, extras.getStringArray(Intent.EXTRA_CC));
        }
        if (uri != null) {
            String cc = uri.getCc();
            if (cc != null) Collections.addAll(ccList, TextUtils.split(cc, ","));
        }
        return ccList;
    }

    /**
     * Retrieves a text of the given extra as a String.
     *
     * A text data may be or not be wrapped by a Spanned. This method unwraps them if necessary.
     */
    private static String getUnformattedString(Bundle extras, String key) {
        // Returns null for missing extras or a missing key, so the merge methods fall back to the
        // URI value.
        if (extras == null) return null;
        CharSequence charSequence = extras.getCharSequence(key);
        if (charSequence == null) return null;
        if (charSequence instanceof String) return (String) charSequence;
        // Any CharSequence other than String or Spanned throws here, and the exception propagates
        // out of convertToUrlString.
        if (!(charSequence instanceof Spanned))
            throw new IllegalArgumentException("Only String or Spanned class can be reached here"
                    + " but got " + charSequence.getClass().getName());
        // toString on a Spanned drops the styling and keeps only the characters.
        return charSequence.toString();
    }

    /**
     * Merges a subject from the given URI and EXTRA_SUBJECT.
     */
    private static String mergeSubject(MailTo uri, Bundle extras) {
        String subject = getUnformattedString(extras, Intent.EXTRA_SUBJECT);
        // The extra wins whenever present; the URI subject is consulted only when the extra is
        // absent.
        if (subject != null) return subject;
        if (uri != null) return uri.getSubject();
        return null;
    }

    /**
     * Merges a body from the given URI and EXTRA_TEXT.
     */
    private static String mergeBody(MailTo uri, Bundle extras) {
        String body = getUnformattedString(extras, Intent.EXTRA_TEXT);
        if (body != null) return body;
        if (uri != null) return uri.getBody();
        return null;
    }

    /**
     * Builds a URI with query parameters of specified fields.
     */
    private static String buildUri(List<String> toList, List<String> ccList, List<String> bccList,
            String subject, String body) {
        // Example: toList [a@x, b@y], subject "Hi there", no cc, bcc or body gives
        // mailto:a%40x%2Cb%40y?subject=Hi%20there, since Uri.encode also escapes '@' and ','.
        StringBuilder sb = new StringBuilder("mailto:");
        if (!toList.isEmpty()) {
            sb.append(Uri.encode(TextUtils.join(",", toList)));
        }

        ArrayList<String> parameters = new ArrayList<String>();
        if (!ccList.isEmpty()) {
            parameters.add("cc=" + Uri.encode(TextUtils.join(",", ccList)));
        }
        if (!bccList.isEmpty()) {
            parameters.add("bcc=" + Uri.encode(TextUtils.join(",", bccList)));
        }
        if (subject != null) {
            parameters.add("subject=" + Uri.encode(subject));
        }
        if (body != null) {
            parameters.add("body=" + Uri.encode(body));
        }

        // With no parameters no "?" is appended, so an intent with nothing to merge yields just
        // "mailto:".
        if (!parameters.isEmpty()) {
            sb.append("?");
            sb.append(TextUtils.join("&", parameters));
        }
        return sb.toString();
    }

    /**
     * Gets BCC value through MailTo object.
     *
     * MailTo has no getter for BCC, so the value is read from its headers.
     */
    private static String getBcc(MailTo uri) {
        return uri.getHeaders().get("bcc");
    }

    /**
     * Builds a URI from a MAILTO intent.
     */
    private static String buildMailToURIFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Uri data = intent.getData();
        String dataString = data == null ? null : data.toString();
        // Data that is absent or not a mailto URI leaves uri null, so only the extras feed the
        // merge.
        MailTo uri = MailTo.isMailTo(dataString) ? MailTo.parse(dataString) : null;
        List<String> toList = mergeToList(uri, extras);
        List<String> ccList = mergeCcList(uri, extras);
        List<String> bccList = mergeBccList(uri, extras);
        String subject = mergeSubject(uri, extras);
        String body = mergeBody(uri, extras);
        return buildUri(toList, ccList, bccList, subject, body);
    }

    /**
     * Encodes a string with UTF-8.
     */
    private static String urlEncode(String value) {
        try {
            // Java guarantees UTF-8 support, so the empty-string fallback is not expected to run;
            // unlike Uri.encode, URLEncoder turns spaces into '+'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Builds a Google Maps URI from a geo: URI.
     */
    private static String buildGoogleMapsURIFromIntent(Intent intent) {
        // Only z and q are registered, so every other query parameter of the geo URI is ignored.
        UrlQuerySanitizer parsedUri = new UrlQuerySanitizer();
        parsedUri.registerParameter("z", UrlQuerySanitizer.getAllIllegal());
        parsedUri.registerParameter("q", UrlQuerySanitizer.getAllIllegal());
        // Example: "geo:37.4,-122.1?z=12" leaves "37.4,-122.1?z=12", which the split below turns
        // into location "37.4,-122.1" and query "z=12".
        String locationAndZoom = intent.getDataString().substring("geo:".length());  // strip "geo:"
        String locationString;
        int query_separator = locationAndZoom.indexOf("?");
        if (query_separator != -1) {
            locationString = locationAndZoom.substring(0, query_separator);
            parsedUri.parseQuery(locationAndZoom.substring(query_separator + 1));
        } else {
            locationString = locationAndZoom;
        }

        String query = "";
        // Exact string comparison, so a form such as "0.0,0.0" is treated as a real coordinate.
        if ("0,0".equals(locationString)) {
            // If the location is "0,0" then revert to just searching for a location since that's
            // almost certainly what's intended.
            if (parsedUri.hasParameter("q")) {
                // "q=X" has priority in Maps
                query = "q=" + urlEncode(parsedUri.getValue("q"));
            }
        } else {
            // Continuing the example, this yields "ll=37.4%2C-122.1&z=12".
            query = "ll=" + urlEncode(locationString);
            if (parsedUri.hasParameter("z")) {
                // If there's a "z=X" parameter, then append it to the end of the new URL.
                query += "&z=" + urlEncode(parsedUri.getValue("z"));
            }
        }

        // When the location is "0,0" and no q is given, the query stays empty and the URL ends
        // with "?".
        return "https://maps.google.com/maps?" + query;
    }

    /**
     * Builds a Google Calendar event template URI from an event intent.
     */
    private static String buildCalendarEventURIFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        final String host = "www.google.com";
        final String path = "/calendar/event";
        Uri.Builder uriBuilder = Uri.parse("https://" + host + path).buildUpon();
        uriBuilder.appendQueryParameter("action", "TEMPLATE");

        // Without extras the result carries only action=TEMPLATE.
        if (extras == null) return uriBuilder.toString();

        if (extras.containsKey(CalendarContract.Events.TITLE)) {
            uriBuilder.appendQueryParameter("text",
                    extras.getString(CalendarContract.Events.TITLE));
        }
        boolean isAllDayEvent = extras.getBoolean(CalendarContract.Events.ALL_DAY, false);
        if (extras.containsKey(CalendarContract.EXTRA_EVENT_BEGIN_TIME)) {
            // The extras hold milliseconds since the epoch.
            Date start = new Date(extras.getLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
            // A missing end time defaults to the start, giving a zero-length range.
            Date end = new Date(extras.getLong(CalendarContract.EXTRA_EVENT_END_TIME,
                    start.getTime()));
            StringBuilder builder = new StringBuilder();
            // The value has the shape "start/end", each half in the date-time pattern or, for
            // all-day events, the date-only pattern; appendQueryParameter then percent-encodes it,
            // slash included.
            builder.append(isAllDayEvent ? DATE_FORMATTER.format(start)
                    : DATE_TIME_FORMATTER.format(start));
            builder.append("/");
            builder.append(isAllDayEvent ? DATE_FORMATTER.format(end)
                    : DATE_TIME_FORMATTER.format(end));
            uriBuilder.appendQueryParameter("dates", builder.toString());
        }
        if (extras.containsKey(CalendarContract.Events.DESCRIPTION)) {
            uriBuilder.appendQueryParameter("details",
                    extras.getString(CalendarContract.Events.DESCRIPTION));
        }
        if (extras.containsKey(CalendarContract.Events.EVENT_LOCATION)) {
            uriBuilder.appendQueryParameter("location",
                    extras.getString(CalendarContract.Events.EVENT_LOCATION));
        }
        if (extras.containsKey(Intent.EXTRA_EMAIL)) {
            uriBuilder.appendQueryParameter("add",
                    extras.getString(Intent.EXTRA_EMAIL));
        }
        if (extras.containsKey(CalendarContract.Events.AVAILABILITY)) {
            uriBuilder.appendQueryParameter("trp",
                    extras.getString(CalendarContract.Events.AVAILABILITY));
        }
        if (extras.containsKey(CalendarContract.Events.RRULE)) {
            // The rule is prefixed with "RRULE:" to form the recur parameter.
            uriBuilder.appendQueryParameter("recur",
                    "RRULE:" + extras.getString(CalendarContract.Events.RRULE));
        }
        return uriBuilder.toString();
    }

    /**
     * Creates a url for a search fulfilled with q parameter.
     */
    private static String buildWebSearchQueryFromIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        // A null or empty query leads to the search home page rather than to null.
        if (TextUtils.isEmpty(query)) return "https://www.google.com/";

        // Only ACTION_WEB_SEARCH may pass a URL straight through; the other search actions always
        // go through the search form, even when the query looks like a URL.
        if (intent.getAction().equals(Intent.ACTION_WEB_SEARCH)
                && (query.startsWith("http://") || query.startsWith("https://"))) {
            return query;
        } else {
            try {
                return "https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("IntentToUrlConverter", "Unable to encode this query with UTF-8.");
                // Null here matches the "cannot convert" result that convertToUrlString documents.
                return null;
            }
        }
    }

    /**
     * Converts an intent to a URL if possible.
     *
     * Returns null if the intent cannot be converted.
     */
    public static String convertToUrlString(Intent intent) {
        String action = intent.getAction();

        // Web app launches skip the data-based rules and read their URL from an extra instead.
        if (action.equals("com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP")) {
            Bundle extras = intent.getExtras();
            if (extras == null) return null;
            String urlString = extras.getString("org.chromium.chrome.browser.webapp_url", null);
            if (urlString == null) return null;
            // Plain http is accepted only when the parsed host is exactly "localhost"; other http
            // hosts and every scheme except https return null.
            boolean isLocalhostHttpUri = urlString.startsWith("http://") &&
                    "localhost".equals(Uri.parse(urlString).getHost());
            if (!urlString.startsWith("https://") && !isLocalhostHttpUri) return null;
            return urlString;
        }

        Uri data = intent.getData();

        // The search, send and calendar branches run before the null-data check because they read
        // extras, not data.
        if (action.equals(Intent.ACTION_WEB_SEARCH) ||
                action.equals(Intent.ACTION_SEARCH) ||
                action.equals(MediaStore.INTENT_ACTION_MEDIA_SEARCH) ||
                action.equals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH)) {
            return buildWebSearchQueryFromIntent(intent);
        }

        // ACTION_SEND is converted only for message/rfc822; other send types reach the later
        // checks, none of which match ACTION_SEND, so they return null.
        if (action.equals(Intent.ACTION_SEND) && "message/rfc822".equals(intent.getType())) {
            return buildMailToURIFromIntent(intent);
        }
        if ((action.equals(Intent.ACTION_EDIT) || action.equals(Intent.ACTION_INSERT)) &&
                "vnd.android.cursor.item/event".equals(intent.getType())) {
            return buildCalendarEventURIFromIntent(intent);
        }

        if (data == null) return null;

        // mailto under VIEW must be tested before the generic VIEW branch, which would otherwise
        // return the raw data string.
        if ((action.equals(Intent.ACTION_SENDTO) || action.equals(Intent.ACTION_VIEW))
                && "mailto".equals(data.getScheme())) {
            return buildMailToURIFromIntent(intent);
        }

        if (action.equals(Intent.ACTION_VIEW)) {
            if ("geo".equals(data.getScheme())) return buildGoogleMapsURIFromIntent(intent);
            // Any scheme other than geo under VIEW is returned unchanged.
            return intent.getDataString();
        }

        if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) return intent.getDataString();

        return null;
    }
}
