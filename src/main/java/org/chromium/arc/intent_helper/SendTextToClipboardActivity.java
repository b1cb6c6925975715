/*
 * Copies text shared through ACTION_SEND onto the system clipboard, shows a short toast and
 * finishes at once without any UI of its own. A nested receiver toggles whether this activity
 * component is enabled. On every broadcast it checks whether the Docs package is installed and not
 * disabled, disabling the activity if so and enabling it otherwise. Only the receiver path changes
 * enablement; onCreate never does.
 */
package org.chromium.arc.intent_helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Activity that handles {@link android.content.Intent#ACTION_SEND} intents with text by putting the
 * text in the clipboard.  Gets enabled and disabled based on whether certain apps (currently just
 * Google Docs) are installed.
 */
public class SendTextToClipboardActivity extends Activity {
    private static final String TAG = SendTextToClipboardActivity.class.getSimpleName();

    /** Fully-qualified name of this class. */
    private static final String CLASS_NAME = SendTextToClipboardActivity.class.getName();

    /** Name of the package containing this Activity. */
    private static final String PACKAGE_NAME = "org.chromium.arc.intent_helper";

    /** Name of this Activity. */
    private static final ComponentName COMPONENT_NAME = new ComponentName(PACKAGE_NAME, CLASS_NAME);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Set the result to failure in case we end up finishing early.
        setResult(Activity.RESULT_CANCELED);

        // Any other action skips the copy and finishes with RESULT_CANCELED.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            ClipData clipData = getClipData(intent);
            // Null means the intent had no EXTRA_TEXT, so nothing is copied and no toast is shown.
            if (clipData != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clipData);
                setResult(Activity.RESULT_OK);

                showSuccessToast();
            }
        }

        // Called on every path, so the activity never stays on screen.
        finish();
    }

    /**
     * Creates ClipData instances that wraps the data in the intent.
     * @return ClipData for the text, with a nice label, or null if there was none.
     */
    private ClipData getClipData(Intent intent) {
        // Only the key's presence is checked, so an EXTRA_TEXT key mapped to null still produces a
        // clip, with null text.
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            return ClipData.newPlainText(getLabelForData(intent), sharedText);
        } else {
            return null;
        }
    }

    /**
     * Extract a short label for the clipboard data from the intent.
     * @param intent the intent which is sending data
     * @return a label suitable for showing to users
     */
    private CharSequence getLabelForData(Intent intent) {
        // Without a subject the label falls back to a string resource, and a warning is logged.
        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            return intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        } else {
            Log.w(TAG, "No label for clipboard data: " + intent);
            return getText(R.string.clipboard_default_message);
        }
    }

    /** Shows a brief toast saying that the text was copied to the clipboard. */
    private void showSuccessToast() {
        Toast.makeText(this, R.string.clipboard_notification, Toast.LENGTH_SHORT).show();
    }

    /**
     * Enables or disables the activity based on whether the apps it handles are installed.
     * @param pm Manager used to get information about the installed packages.
     */
    private static void updateActivityEnabledState(PackageManager pm) {
        // Query the current state.
        int stateCurrent = pm.getComponentEnabledSetting(COMPONENT_NAME);

        // Figure out what we want the state to be.
        int stateDesired;
        // Any enabled state other than DISABLED, including the default, counts as installed and
        // enabled, which turns this handler off.
        if (isPackageInstalledAndEnabled(pm, "com.google.android.apps.docs")) {
            // Google Docs is installed and enabled, so turn ourself off.
            stateDesired = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } else {
            // Google Docs is not available, so turn ourself on.
            stateDesired = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }

        // Update the state if necessary.  DONT_KILL_APP prevents us from being terminated by the
        // state change.
        if (stateDesired != stateCurrent) {
            // Comparing with the current setting avoids a write when nothing changes; a component
            // still in its default state equals neither desired value, so the first check always
            // writes.
            String enabled = (stateDesired == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                    ? "Enabling": "Disabling";
            Log.i(TAG, enabled + " the clipboard handler.");
            pm.setComponentEnabledSetting(
                    COMPONENT_NAME, stateDesired, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Returns true if a package is installed and enabled, and false otherwise.
     */
    private static boolean isPackageInstalledAndEnabled(
            PackageManager pm, String packageName) {
        try {
            // An unknown package makes PackageManager throw IllegalArgumentException, which maps
            // to false so the activity gets enabled.
            return pm.getApplicationEnabledSetting(packageName)
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * BroadcastReceiver that tells the Activity to update its current state.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The incoming intent is ignored; every broadcast triggers a full recheck.
            updateActivityEnabledState(context.getPackageManager());
        }
    }
}
