/*
 * Waits for a package's domain verification result and forwards it. addPackageName starts a
 * 60-second CountDownTimer that ticks every 5 seconds and asks PackageManager for the package's
 * intent verification status under this service's user. The first tick that sees a status other
 * than undefined, or onFinish when the minute runs out, sends the always-open list through the
 * service only if the status is Always, then removes the timer from mCountDownTimerMap. The map
 * therefore holds only timers that are still pending, keyed by package name.
 */
package org.chromium.arc.intent_helper;

import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

//This is a class that sets a timer to check an app's domain verification status, and once it
//changes to something other than undefined, the status is resolved and, if it is "Always",
//the info gets sent to ARC.

class IntentFilterVerificationStatusGetter {
    private final static String TAG = "IntentFilterVerificationStatusGetter";

    private final ArcIntentHelperService mArcIntentHelperService;
    private final PackageManager mPackageManager;
    private final int mUserId;
    /**
     * Package name to its running timer; entries are removed when a status resolves or the timer
     * finishes.
     */
    private Map<String, CountDownTimer> mCountDownTimerMap = new HashMap<>();

    public IntentFilterVerificationStatusGetter(ArcIntentHelperService service) {
        mArcIntentHelperService = service;
        mPackageManager = mArcIntentHelperService.getPackageManager();
        mUserId = mArcIntentHelperService.getUserId();
    }

    public void addPackageName(String packageName) {
        Log.i(TAG, "addPackageName() w/ pkg: " + packageName);

        // Sets a new countdown timer.
        // onTick: Once the status is no longer undefined, it sends the always-open list to ARC if
        // the status is "Always" and stops the timer.
        // onFinish: After a minute, it logs an error and sends the list if the status is "Always".
        CountDownTimer countDownTimer = new CountDownTimer(60000, 5000) {
            // Each tick re-reads the status; while it stays undefined nothing happens and the
            // timer continues. Example: a resolution with millisUntilFinished 45000 is logged as
            // 45 seconds remaining.
            public void onTick(long millisUntilFinished) {
                int status = mPackageManager.getIntentVerificationStatusAsUser(
                        packageName,
                        mUserId);
                if (status != PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_UNDEFINED) {
                    if (status == PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS) {
                        mArcIntentHelperService.sendAlwaysOpenList(packageName);
                    }
                    Log.i(TAG,
                            "Resolved domain verification w/ status: "
                                    + statusToString(status)
                                    + " for pkg: " + packageName
                                    + " with " + millisUntilFinished / 1000
                                    + " seconds remaining");
                    // Cancelling stops further ticks and prevents onFinish, so each timer sends
                    // the list at most once.
                    cancel();
                    mCountDownTimerMap.remove(packageName);
                }
            }

            public void onFinish() {
                // Final read after the full minute; an error is logged whatever the status, and
                // the list is still sent when it is Always.
                int status = mPackageManager.getIntentVerificationStatusAsUser(packageName, mUserId);
                Log.e(TAG, "pkg: " + packageName + " ran out of time w/ status: "
                        + statusToString(status));
                if (status == PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS) {
                    mArcIntentHelperService.sendAlwaysOpenList(packageName);
                }
                mCountDownTimerMap.remove(packageName);
            }
        };

        // start() returns the same timer, so the stored value is the running instance that onTick
        // and onFinish remove.
        mCountDownTimerMap.put(packageName, countDownTimer.start());
    }

    /**
     * Only used for log text; undefined and any unlisted value both print as "Undefined".
     */
    private String statusToString(int status) {
        switch (status) {
            case PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ASK:
                return "Ask";

            case PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS:
                return "Always";

            case PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_NEVER:
                return "Never";

            case PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS_ASK:
                return "Always ask";

            default:
                return "Undefined";
        }
    }
}
