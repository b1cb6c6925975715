package org.chromium.arc.intent_helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// An activity that translates the incoming intent into a Chrome-bound broadcast and reports
// through its result whether Chrome can handle it.
public class ArcIntentHelperActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        final Intent intent = getIntent();
        // Runs only when there is an intent, so a null intent is logged and cancelled like any
        // unsupported one.
        final Intent chromeIntent = intent == null ? null : OpenInChromeRequests.fromIntent(intent);
        if (chromeIntent != null) {
            sendBroadcast(chromeIntent.setPackage("android").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            setResult(RESULT_OK);
        } else {
            Log.e("ArcIntentHelperActivity", "Chrome cannot handle, ignoring: " + intent);
            setResult(RESULT_CANCELED);
        }
        // Finishes on every path: the activity only sets a result and never shows anything.
        finish();
    }
}
