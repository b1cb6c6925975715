/*
 * The custom tab is requested from ArcIntentHelperService through a short-lived binding: on
 * connection the launching intent is converted to a URL, the service opens a session tied to
 * getTaskId(), the session is stored, and the service is unbound at once since nothing else is
 * needed from it. A window that detaches first unbinds instead, so no session opens after it.
 * mSession is written in the connection callback and cleared in the detach listener, both under
 * the activity's lock.
 */
package org.chromium.arc.intent_helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import org.chromium.arc.mojom.CustomTabSession;

/**
 * Activity for Custom Tabs. It opens a custom tab through ArcIntentHelperService once its window
 * is attached, and closes it when the window is detached.
 */
public class ArcCustomTabsActivity extends Activity {
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder s) {
            String url = IntentToUrlConverter.convertToUrlString(mIntent);
            CustomTabSession session = ((ArcIntentHelperService.LocalBinder) s).getService()
                .openCustomTab(url, getTaskId());
            synchronized (ArcCustomTabsActivity.this) {
                mSession = session;
            }
            unbindService(this);
            mBound = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    private CustomTabSession mSession;
    private Intent mIntent;
    // Set while a binding waits for its connection; the attach and detach listeners and the
    // connection callback all run on the main thread.
    private boolean mBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();

        // Wait for the window to be attached before opening the custom tab.
        getWindow().getDecorView().addOnAttachStateChangeListener(
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    Activity activity = ArcCustomTabsActivity.this;
                    // Flags 0 means no BIND_AUTO_CREATE, so onServiceConnected only runs once
                    // ArcIntentHelperService is already running.
                    mBound = activity.bindService(
                            new Intent(activity, ArcIntentHelperService.class), mConnection, 0);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (mBound) {
                        unbindService(mConnection);
                        mBound = false;
                    }
                    // Clearing the field after close means a second detach does not close the same
                    // session twice.
                    synchronized (ArcCustomTabsActivity.this) {
                        if (mSession != null) {
                            mSession.close();
                            mSession = null;
                        }
                    }
                }
            });
    }
}
