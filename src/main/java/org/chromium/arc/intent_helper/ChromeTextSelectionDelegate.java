/*
 * Builds the list of text selection actions for a piece of selected text and hands it to a
 * callback from a task on the supplied executor. Two sources feed the list in a fixed order:
 * actions suggested by the text classifier come first, then activities that accept
 * ACTION_PROCESS_TEXT for plain text. Both go through queryIntentHandlersList, which resolves an
 * intent against installed activities and turns each match into a TextSelectionAction with an
 * icon, a bitmap icon, a title and a mojo copy of the intent. The context, executor and classifier
 * are fixed at construction and shared by every request.
 */
package org.chromium.arc.intent_helper;

import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.chromium.arc.mojom.ActivityName;
import org.chromium.arc.mojom.IntentHelperInstance;
import org.chromium.arc.mojom.IntentInfo;
import org.chromium.arc.mojom.TextSelectionAction;
import org.chromium.arc.util.IconParameters;

// Generates text selection actions on the given executor.
public class ChromeTextSelectionDelegate {
    private static final String TAG = ChromeTextSelectionDelegate.class.getSimpleName();

    private final Context mContext;
    private final ExecutorService mExecutorService;
    private final TextClassifier mTextClassifier;

    public ChromeTextSelectionDelegate(
            Context context, ExecutorService executorService, TextClassifier textClassifier) {
        mContext = context;
        mExecutorService = executorService;
        mTextClassifier = textClassifier;
    }

    public void generateActions(
            final String text,
            IconParameters params,
            IntentHelperInstance.RequestTextSelectionActionsResponse callback) {
        // All work, including classification and package queries, happens inside the executor
        // task, so the callback runs on an executor thread rather than on the caller's thread.
        mExecutorService.execute(
                () -> {
                    List<TextSelectionAction> result = new ArrayList<>();
                    result.addAll(createTextClassifierActions(text, params));
                    result.addAll(createProcessTextActions(text, params));

                    // When there is no classifier action and no process-text handler, the callback
                    // still receives a zero-length array.
                    callback.call(result.toArray(new TextSelectionAction[result.size()]));
                });
    }

    private List<TextSelectionAction> createTextClassifierActions(
            String text, IconParameters iconParams) {
        List<TextSelectionAction> result = new ArrayList<>();

        // Null or empty text gives no classifier actions, but the process-text query still runs
        // with that text as its extra.
        if (TextUtils.isEmpty(text)) return result;

        // The whole string is classified (range 0 to its length), and the empty LocaleList
        // supplies no locale hints.
        final TextClassification classification =
                mTextClassifier.classifyText(text, 0, text.length(), new LocaleList());

        if (classification.getActions() == null || classification.getActions().isEmpty()) {
            return result;
        }

        // One suggested action can match several activities, so it can add several entries, and
        // every one of them takes the classifier's title instead of the activity's own label.
        for (RemoteAction action : classification.getActions()) {
            result.addAll(
                    queryIntentHandlersList(
                            mContext,
                            action.getActionIntent().getIntent(),
                            iconParams,
                            true /* textClassifierAction */,
                            action.getTitle().toString() /* titleOverride */));
        }
        Log.v(TAG, "Found " + result.size() + " actions from text classification");

        return result;
    }

    private List<TextSelectionAction> createProcessTextActions(
            String text, IconParameters iconParams) {
        // Because the selected text is a String extra, it is carried into each action's mojo
        // intent by createMojoIntentFromIntent.
        Intent actionIntent =
                new Intent()
                        .setAction(Intent.ACTION_PROCESS_TEXT)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_PROCESS_TEXT, text);

        List<TextSelectionAction> result =
                queryIntentHandlersList(
                        mContext, actionIntent, iconParams, false /* textClassifierAction  */);
        Log.v(TAG, "Found " + result.size() + " actions from text processing handlers");

        return result;
    }

    static List<TextSelectionAction> queryIntentHandlersList(
            Context context,
            Intent actionIntent,
            IconParameters iconParams,
            boolean textClassifierAction) {
        // A null title override makes each entry use its resolved activity's label.
        return queryIntentHandlersList(
                context, actionIntent, iconParams, textClassifierAction, null);
    }

    static List<TextSelectionAction> queryIntentHandlersList(
            Context context,
            Intent actionIntent,
            IconParameters iconParams,
            boolean textClassifierAction,
            String titleOverride) {
        final List<TextSelectionAction> result = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> queryList = pm.queryIntentActivities(actionIntent, 0);

        for (ResolveInfo resolveInfo : queryList) {
            // Skip entries without activity info and those from denylisted packages.
            if (resolveInfo.activityInfo == null
                    || DENYLISTED_PACKAGES.contains(resolveInfo.activityInfo.packageName)) {
                continue;
            }

            ActivityName activity = new ActivityName();
            activity.packageName = resolveInfo.activityInfo.packageName;
            activity.activityName = resolveInfo.activityInfo.name;

            TextSelectionAction action = new TextSelectionAction();
            // The same source intent is converted again for each match, so every entry gets its
            // own IntentInfo with identical contents.
            action.actionIntent = createMojoIntentFromIntent(actionIntent);
            action.activity = activity;
            action.icon = ActivityIconCreator.createIcon(context, action.activity, iconParams);
            action.bitmapIcon =
                    ActivityIconCreator.createArcBitmap(context, action.activity, iconParams);
            action.textClassifierAction = textClassifierAction;

            if (titleOverride == null) {
                action.title = resolveInfo.loadLabel(pm).toString();
            } else {
                action.title = titleOverride;
            }

            result.add(action);
        }

        return result;
    }

    /**
     * Copies action, data string, type and categories; uiBypassed is always false. Only String
     * extras survive, e.g. a bundle holding "q" = "hello" and an Integer "n" = 3 yields extras
     * {q=hello}.
     */
    static IntentInfo createMojoIntentFromIntent(Intent intent) {
        IntentInfo intentInfo = new IntentInfo();
        intentInfo.action = intent.getAction();
        intentInfo.data = intent.getDataString();
        intentInfo.type = intent.getType();
        intentInfo.uiBypassed = false;
        final Set<String> categories = intent.getCategories();
        if (categories != null) {
            intentInfo.categories = categories.toArray(new String[categories.size()]);
        }
        // Intents aimed at this package return early, so their extras are never copied and the
        // extras field stays unset.
        if ("org.chromium.arc.intent_helper".equals(intent.getPackage())) {
            return intentInfo;
        }

        final Bundle extras = intent.getExtras();
        Map<String, String> stringExtras = new HashMap();

        if (extras != null) {
            for (String key : extras.keySet()) {
                final Object o = extras.get(key);
                if (o instanceof String) {
                    stringExtras.put(key, (String) o);
                }
            }

            // With no extras bundle the extras field stays unset; with a bundle holding no strings
            // it becomes an empty map.
            intentInfo.extras = stringExtras;
        }

        return intentInfo;
    }

    // Packages whose text selection actions are filtered out before they are returned to Chrome.
    private static final Set<String> DENYLISTED_PACKAGES =
            Stream.of("com.google.android.contacts").collect(Collectors.toSet());
}
