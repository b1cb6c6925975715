/*
 * Turns an incoming Android intent into an intent whose action is one of the
 * org.chromium.arc.intent_helper commands, carrying a URL and other extras, or returns null when
 * no branch accepts it. fromIntent dispatches on the action and, for some actions, on the data
 * scheme or MIME type. URL results go through openUrl, e-mail through buildMailToUrl, geo through
 * buildOpenStreetMapUrl, and WebAPK launches through fromWebApkIntent. All methods are static and
 * share no state, so they can be called in any order.
 */
package org.chromium.arc.intent_helper;

import android.app.SearchManager;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

// A collection of static methods converting Android intents to Chrome-bound intents.
final class OpenInChromeRequests {
    // Converts an Android intent into a Chrome intent. If the given intent is not supported in
    // Chrome, returns null.
    static Intent fromIntent(Intent intent) {
        // A switch on a null String throws NullPointerException, so a missing action must be
        // rejected before the switch.
        final String action = intent.getAction();
        if (action == null) {
            return null;
        }

        final Uri data = intent.getData();
        // The scheme is null when there is no data; the literal-first equals checks below then
        // simply fail to match.
        final String scheme = data == null ? null : data.getScheme();
        switch (action) {
            case "android.search.action.GLOBAL_SEARCH":
            case "android.intent.action.WEB_SEARCH": {
                final String query = intent.getStringExtra(SearchManager.QUERY);
                if (Intent.ACTION_WEB_SEARCH.equals(action) && query != null
                        && (query.startsWith("http://") || query.startsWith("https://"))) {
                    return openUrl(query);
                }
                // A missing query is passed on as a null extra rather than rejected.
                return new Intent("org.chromium.arc.intent_helper.OPEN_SEARCH").putExtra(
                        SearchManager.QUERY, query);
            }

            case Intent.ACTION_SEND:
                // The type must match "message/rfc822" exactly; other SEND types break out and
                // yield null.
                if ("message/rfc822".equals(intent.getType())) {
                    return openUrl(buildMailToUrl(intent));
                }
                break;

            case Intent.ACTION_VIEW:
                // The equals checks are case-sensitive, so only these exact lowercase schemes are
                // accepted.
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return fromWebIntent(intent);
                } else if ("mailto".equals(scheme)) {
                    return openUrl(buildMailToUrl(intent));
                } else if ("geo".equals(scheme)) {
                    return openUrl(buildOpenStreetMapUrl(data));
                }
                break;

            case "com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP":
                // Unlike VIEW, this action is validated only inside fromWebApkIntent, with no
                // scheme check here.
                return fromWebApkIntent(intent);

            case "android.intent.action.VIEW_DOWNLOADS":
                return new Intent("org.chromium.arc.intent_helper.OPEN_DOWNLOADS");

            case "org.chromium.arc.intent_helper.action.SCAN":
                return new Intent("org.chromium.arc.intent_helper.OPEN_SCAN_APP");

            case Intent.ACTION_SENDTO:
                if ("mailto".equals(scheme)) {
                    return openUrl(buildMailToUrl(intent));
                }
                break;
        }

        // Reached by the SEND, VIEW and SENDTO cases that did not match, and by any action not
        // listed.
        return null;
    }

    private static Intent openUrl(String url) {
        return new Intent("org.chromium.arc.intent_helper.OPEN_URL").putExtra("url", url);
    }

    /**
     * The WebAPK package check comes first, so a WebAPK intent that also sets the
     * trusted-web-activity flag is still treated as a WebAPK launch.
     */
    private static Intent fromWebIntent(Intent intent) {
        // A VIEW intent carrying a WebAPK package is handled as a WebAPK launch.
        if (intent.hasExtra("org.chromium.chrome.browser.webapk_package_name"))
            return fromWebApkIntent(intent);

        // The data string is non-null here because fromIntent only calls this for http or https
        // data.
        final String dataString = intent.getDataString();
        if (intent.getBooleanExtra(
                    "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false)) {
            return new Intent("org.chromium.arc.intent_helper.OPEN_WEB_APP")
                    .putExtra("url", dataString);
        }
        return openUrl(dataString);
    }

    private static Intent fromWebApkIntent(Intent intent) {
        final String webApkPackage =
                intent.getStringExtra("org.chromium.chrome.browser.webapk_package_name");
        // The webapp_url extra wins; Objects.toString falls back to the data string only when that
        // extra is null.
        final String url = Objects.toString(
                intent.getStringExtra("org.chromium.chrome.browser.webapp_url"),
                intent.getDataString());
        // Both a package name and an acceptable URL are required; either missing makes the whole
        // conversion return null.
        if (webApkPackage == null || !isWebAppUrl(url)) {
            Log.e("ArcIntentHelperActivity", "Invalid WebAPK launch: " + intent);
            return null;
        }

        final Intent result = new Intent("org.chromium.arc.intent_helper.OPEN_WEBAPK")
                                      .putExtra("webapk_package", webApkPackage)
                                      .putExtra("url", url);

        // WebAPK sharing related handling. If the intent is not about the sharing activity,
        // ignore subsequent processing.
        if (intent.getStringExtra(
                    "org.chromium.webapk.selected_share_target_activity_class_name")
                == null)
            return result;

        // Subject and text may be null if the share extras lack them; getText tolerates null
        // extras.
        result.putExtra("share_action", Intent.ACTION_SEND)
                .putExtra("subject", getText(intent.getExtras(), Intent.EXTRA_SUBJECT))
                .putExtra("text", getText(intent.getExtras(), Intent.EXTRA_TEXT));
        // Attached streams are only logged, so the resulting share carries text alone.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            Log.w("ArcIntentHelperActivity", "WebAPK share: files are not forwarded to Chrome");
        }
        return result;
    }

    private static boolean isWebAppUrl(String url) {
        if (url == null) {
            return false;
        }
        final Uri parsed = Uri.parse(url);
        return "https".equals(parsed.getScheme())
                || ("http".equals(parsed.getScheme()) && "localhost".equals(parsed.getHost()));
    }

    // Converts a mailto or e-mail intent to a mailto: URL.
    static String buildMailToUrl(Intent intent) {
        // Extras may be null; getAddresses and getText both handle that.
        final Bundle extras = intent.getExtras();

        final String dataString = intent.getDataString();
        // mailTo stays null when the data is not a mailto URI, for example a SEND intent, leaving
        // only extras as sources.
        final MailTo mailTo = MailTo.isMailTo(dataString) ? MailTo.parse(dataString) : null;
        // Extra addresses come first, then those from the URI; duplicates are kept.
        final List<String> addresses =
                getAddresses(extras, Intent.EXTRA_EMAIL, mailTo == null ? null : mailTo.getTo());
        final List<String> ccAddresses =
                getAddresses(extras, Intent.EXTRA_CC, mailTo == null ? null : mailTo.getCc());
        final List<String> bccAddresses = getAddresses(extras, Intent.EXTRA_BCC,
                mailTo == null ? null : mailTo.getHeaders().get("bcc"));

        // An extra subject or body overrides the one in the mailto URI; if both are null the
        // result stays null and the header is omitted.
        final String subject = Objects.toString(getText(extras, Intent.EXTRA_SUBJECT),
                mailTo == null ? null : mailTo.getSubject());
        final String body = Objects.toString(getText(extras, Intent.EXTRA_TEXT),
                mailTo == null ? null : mailTo.getBody());

        final StringBuilder urlBuilder = new StringBuilder("mailto:");
        // '@' and ',' are left unescaped so the list stays readable; with no recipients the URL
        // starts with a bare "mailto:". To "a@x" with subject "Hi there" gives
        // "mailto:a@x?subject=Hi%20there".
        urlBuilder.append(Uri.encode(TextUtils.join(",", addresses), "@,"));

        final List<String> headers = new ArrayList<>();
        if (!ccAddresses.isEmpty()) {
            headers.add("cc=" + Uri.encode(TextUtils.join(",", ccAddresses), "@,"));
        }
        if (!bccAddresses.isEmpty()) {
            headers.add("bcc=" + Uri.encode(TextUtils.join(",", bccAddresses), "@,"));
        }
        if (subject != null) {
            headers.add("subject=" + Uri.encode(subject));
        }
        if (body != null) {
            headers.add("body=" + Uri.encode(body));
        }
        // '?' is appended only when at least one header exists.
        if (!headers.isEmpty()) {
            urlBuilder.append('?');
            urlBuilder.append(TextUtils.join("&", headers));
        }
        return urlBuilder.toString();
    }

    private static List<String> getAddresses(
            Bundle extras, String extraKey, String additionalAddress) {
        final List<String> addresses = new ArrayList<>();
        if (extras != null) {
            // A String array under the key is preferred; a single String is used only when no
            // array is found.
            final String[] values = extras.getStringArray(extraKey);
            if (values != null) {
                Collections.addAll(addresses, values);
            } else {
                if (extras.getString(extraKey) != null) {
                    addresses.add(extras.getString(extraKey));
                }
            }
        }
        if (!TextUtils.isEmpty(additionalAddress)) {
            // The URI list is split on commas without trimming, so "a@x, b@y" yields "a@x" and "
            // b@y".
            Collections.addAll(addresses, TextUtils.split(additionalAddress, ","));
        }
        return addresses;
    }

    private static String getText(Bundle extras, String extraKey) {
        // Reading as CharSequence also accepts non-String text such as styled text, which is then
        // flattened to a String.
        final CharSequence charSequence = extras == null ? null : extras.getCharSequence(extraKey);
        return charSequence == null ? null : charSequence.toString();
    }

    // Parses a geo: intent and generates an OpenStreetMap URL.
    static String buildOpenStreetMapUrl(Uri geoUri) {
        // For an opaque geo URI the scheme-specific part still holds the "?" query, which is why
        // it is split by hand. "geo:37.4,-122.1;u=35?q=cafe&z=12" gives coordinates "37.4,-122.1",
        // query "cafe" and zoom "12".
        final String encodedSSP = geoUri.getEncodedSchemeSpecificPart();
        if (encodedSSP == null) {
            // With no scheme-specific part, the map home page is the result.
            return "https://www.openstreetmap.org/";
        }

        final int queryPos = encodedSSP.indexOf('?');
        final String encodedC;
        final String encodedQ;
        if (queryPos >= 0) {
            encodedC = encodedSSP.substring(0, queryPos);
            encodedQ = encodedSSP.substring(queryPos + 1);
        } else {
            encodedC = encodedSSP;
            encodedQ = null;
        }

        final String latLng;
        // Drops parameters after ';', such as an uncertainty value.
        final int semicolonPos = encodedC.indexOf(';');
        if (semicolonPos >= 0) {
            latLng = encodedC.substring(0, semicolonPos);
        } else {
            latLng = encodedC;
        }

        String query = null;
        String zoom = null;
        if (encodedQ != null) {
            for (String encodedParameter : encodedQ.split("&")) {
                final int equalPos = encodedParameter.indexOf('=');
                if (equalPos < 0) continue;

                // '+' becomes a space before decoding, so "q=coffee+shop" yields "coffee shop" and
                // a literal plus must arrive as %2B.
                final String value =
                        Uri.decode(encodedParameter.substring(equalPos + 1).replace('+', ' '));

                // Only q and z are used; if one repeats, the last occurrence wins.
                switch (encodedParameter.substring(0, equalPos)) {
                    case "q":
                        query = value;
                        break;
                    case "z":
                        zoom = value;
                        break;
                }
            }
        }

        final String[] latLngPair = parseLatLng(Uri.decode(latLng));
        // 0,0 is treated as no position, so "geo:0,0?q=..." falls through to the query.
        if (latLngPair != null && !isOrigin(latLngPair)) {
            return buildMarkerUrl(latLngPair, zoom);
        }

        if (!TextUtils.isEmpty(query)) {
            // A query like "1.5,2.5(Label)" loses its parenthesised label before being parsed as
            // coordinates; this fallback has no origin check, so q=0,0 still makes a marker.
            final int nestedFragmentStart = query.indexOf('(');
            final String locationQuery = nestedFragmentStart >= 0
                    ? query.substring(0, nestedFragmentStart)
                    : query;

            final String[] fallbackLatLngPair = parseLatLng(locationQuery);
            if (fallbackLatLngPair != null) {
                return buildMarkerUrl(fallbackLatLngPair, zoom);
            }
            // The search uses the whole query, label included.
            return "https://www.openstreetmap.org/search?query=" + Uri.encode(query);
        }

        return "https://www.openstreetmap.org/";
    }

    private static String buildMarkerUrl(String[] latLngPair, String zoom) {
        final int zoomValue;
        if (zoom != null) {
            int parsedZoom = 15;
            try {
                parsedZoom = Integer.parseInt(zoom.trim());
            } catch (NumberFormatException stillUseDefault) {
                // If a given string is unparsable, fallback to the default zoom level.
            }
            // The zoom is clamped to 0..19 with 15 as default: "25" gives 19, "abc" gives 15, " 7
            // " gives 7.
            zoomValue = Math.max(0, Math.min(19, parsedZoom));
        } else {
            zoomValue = 15;
        }
        // The trimmed coordinate strings are inserted as given, not reformatted; Locale.ROOT keeps
        // %d in ASCII digits. Lat "37.4", lng "-122.1", zoom 12 gives
        // "?mlat=37.4&mlon=-122.1#map=12/37.4/-122.1" after the base.
        return String.format(Locale.ROOT, "%s?mlat=%s&mlon=%s#map=%d/%s/%s",
                "https://www.openstreetmap.org/", latLngPair[0], latLngPair[1], zoomValue,
                latLngPair[0], latLngPair[1]);
    }

    private static String[] parseLatLng(String coordinate) {
        // Parts beyond the second are ignored, so "1,2,3" yields "1" and "2".
        final String[] parts = coordinate.split(",");
        if (parts.length < 2) {
            return null;
        }
        try {
            final String lat = parts[0].trim();
            final String lng = parts[1].trim();
            final double latValue = Double.parseDouble(lat);
            final double lngValue = Double.parseDouble(lng);
            // NaN fails both comparisons and infinities exceed the bounds, so neither passes.
            if (Math.abs(latValue) <= 90.0 && Math.abs(lngValue) <= 180.0) {
                return new String[] {lat, lng};
            }
        } catch (NumberFormatException stillInvalid) {
            // fall through
        }
        return null;
    }

    private static boolean isOrigin(String[] latLngPair) {
        // Only called on pairs from parseLatLng, so parsing cannot throw here; "-0" also counts as
        // zero because -0.0 == 0.0.
        return Double.parseDouble(latLngPair[0]) == 0.0
                && Double.parseDouble(latLngPair[1]) == 0.0;
    }
}
