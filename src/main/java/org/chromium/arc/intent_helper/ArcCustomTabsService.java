/*
 * Lets the custom tabs library bind to this package as a Custom Tabs provider while refusing every
 * client request: each override returns the negative answer for its call, false, null or
 * RESULT_FAILURE_MESSAGING_ERROR, without doing any work, so no session is accepted, nothing is
 * warmed up or prefetched, and no messages, files or relationships are taken.
 */
package org.chromium.arc.intent_helper;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

/**
 * A CustomTabsService that supports none of the session features.
 */
public class ArcCustomTabsService extends CustomTabsService {
    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri,
            int purpose, Bundle extras) {
        return false;
    }

    @Override
    protected boolean warmup(long flags) {
        return false;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message,
            Bundle extras) {
        // postMessage returns an int result code rather than a boolean, so the refusal here is the
        // library's messaging-error constant.
        return CustomTabsService.RESULT_FAILURE_MESSAGING_ERROR;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url,
            Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        // A null Bundle tells the caller that no extra command is supported.
        return null;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken,
            @Relation int relation, Uri originAsUri, Bundle extras) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken,
            Uri postMessageSourceUri) {
        return false;
    }
}
