/*
 * Takes an app's camera intent and hands it to ArcIntentHelperService, which asks the host's camera
 * app to take the picture or video. The intent goes to the service with the "taskId" of this
 * activity's task and a "cameraIntentHandler" ResultReceiver on the main looper. The activity
 * finishes with what that receiver gets: its result code, and its extras as the result data. The
 * service enables or disables this activity by name, following whether the host's camera app is
 * enabled.
 */
package org.chromium.arc.intent_helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

public class CameraIntentHelperActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent serviceIntent = new Intent(getIntent());
        serviceIntent.setClass(this, ArcIntentHelperService.class);
        serviceIntent.putExtra("taskId", getTaskId());
        serviceIntent.putExtra("cameraIntentHandler",
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        setResult(resultCode,
                                resultData == null ? null : new Intent().putExtras(resultData));
                        finish();
                    }
                });
        startService(serviceIntent);
    }
}
