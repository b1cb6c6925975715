/*
 * Probes the URL in an intent's data with a single HEAD request and reports to
 * ArcIntentHelperService whether the server answered with a redirect. onPreExecute clears the
 * result fields, doInBackground does the network call off the main thread and fills them, and
 * onPostExecute hands the intent, the Location value and the redirect flag to onHttpResponse.
 * Empty input and caught I/O errors still reach onPostExecute, which then reports a null Location
 * and no redirect.
 */
package org.chromium.arc.intent_helper;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronously opens a URL connection making a request for the headers only using a HEAD request.
 * Redirections are not followed; the next request in the redirection chain is read from the
 * Location header and reported to the service together with whether a redirection happened.
 */
public class AsyncConnectionTester extends AsyncTask<String, Void, Void> {
    private static final String TAG = "AsyncConnectionTester";

    private ArcIntentHelperService mService = null;
    private Intent mIntent = null;
    private String mNextHost;
    private boolean mWasRedirected;

    /**
     * Constructor for this AsyncTask.
     */
    AsyncConnectionTester(ArcIntentHelperService service, Intent intent) {
        mService = service;
        mIntent = intent;
    }

    @Override
    protected void onPreExecute() {
        // Fields are reset before doInBackground so the reported values come only from this run's
        // response.
        mNextHost = null;
        mWasRedirected = false;
    }

    @Override
    protected Void doInBackground(String... unused) {
        String url = mIntent.getDataString();
        // An empty or missing data string skips the request; onPostExecute still runs and reports
        // null and false.
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "Received an empty or null query.");
            return null;
        }

        // Stays -1 when no response code was read, which only affects the log line below.
        int code = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only the headers are needed.
                connection.setRequestMethod("HEAD");
                // Redirects are not followed, so the 3xx status and its Location header are seen
                // directly instead of the final target.
                connection.setInstanceFollowRedirects(false);

                connection.setRequestProperty("User-Agent",
                        getUserAgentStringForAndroidTablet());

                // Both the connect and read waits are capped at 2000 milliseconds; a timeout is an
                // IOException caught below, leaving no redirect reported.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);

                code = connection.getResponseCode();

                // A 3xx response with a Location header different from the current host
                // counts as a redirection.
                String currentHost = connection.getURL().getHost();
                mNextHost = connection.getHeaderField("Location");
                // code / 100 keeps the hundreds digit, e.g. 302 / 100 is 3, so any 3xx counts; the
                // Location value is compared as a whole string with the request's host, and
                // mNextHost keeps that value even when the flag stays false, such as for a 200
                // carrying a Location header.
                if (mNextHost != null && code / 100 == 3 && !currentHost.equals(mNextHost)) {
                    mWasRedirected = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot obtain the server response.");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while establishing connection.");
        }

        Log.i(TAG, "Finishing redirection test; http code: " + code + ".");
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Runs on the main thread after doInBackground returns.
        mService.onHttpResponse(mIntent, mNextHost, mWasRedirected);
    }

    /**
     * Returns a user agent string simulating to be an Android Tablet.
     */
    private static String getUserAgentStringForAndroidTablet() {
        // The Android release and build id come from system properties, with the given defaults
        // when unset; the remaining version strings are fixed.
        return String.format(
                "Mozilla/5.0 (Linux; Android %s; Build/%s) AppleWebKit/%s (KHTML, like Gecko) Chrome/%s Safari/%s",
                SystemProperties.get("ro.build.version.release", "6.0.1"),
                SystemProperties.get("ro.build.id", "MASTER"),
                "537.36", "52.0.2706.0", "537.36");
    }
}
