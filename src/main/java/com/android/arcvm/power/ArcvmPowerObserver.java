/*
 * Forwards the system screen brightness setting to a binder service registered as "arcvm_power".
 * registerWith builds the observer and then registers it for the SCREEN_BRIGHTNESS setting URI.
 * Each onChange reads the current value and sends it on. The service proxy is fetched lazily and
 * cached under mLock. A binder death callback clears the cache, so the next call looks the service
 * up again. close() only unregisters the observer; it sends nothing to the service.
 */
package com.android.arcvm.power;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

/**
 * ArcvmPowerObserver receives android system screen brightness updates, and passes them to
 * the ArcvmPowerService.
 */
public class ArcvmPowerObserver extends ContentObserver implements AutoCloseable {
    private static final String TAG = ArcvmPowerObserver.class.getSimpleName();

    private final ContentResolver mContentResolver;

    /**
     * Guards mArcvmPowerService, which is read and written both from callers of
     * getArcvmPowerService and from the binder death callback.
     */
    private final Object mLock = new Object();
    @GuardedBy("mLock")
    private IArcvmPowerService mArcvmPowerService;

    /**
     * Creates a new ArcvmPowerObserver that receives system screen brightness updates, and passes
     * them onto the ArcvmPowerService.
     *
     * @param contentResolver - a content resolver for the activity doing the listening
     * @param handler - a handler
     */
    public ArcvmPowerObserver(ContentResolver contentResolver, Handler handler) {
        super(handler);
        mContentResolver = contentResolver;

        // A lookup or call failure is only logged, so construction never fails because of the
        // service. A later call retries the lookup because nothing was cached.
        try {
            getArcvmPowerService().notifyPowerObserverStarted();
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling ArcvmPowerService#notifyPowerObserverStarted: ", e);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        // -1 stands for "could not read", since any stored brightness is expected to be
        // non-negative.
        int systemBrightness = Settings.System.getInt(mContentResolver,
                Settings.System.SCREEN_BRIGHTNESS, /* default */ -1);

        if (systemBrightness < 0) {
            Log.e(TAG, "Could not read screen brightness.");
            return;
        }

        Log.i(TAG, "Received new screen brightness: " + systemBrightness);

        try {
            // Goes through the lazy getter on every change, so a service that died and came back
            // is reached again without re-registering.
            getArcvmPowerService().notifyScreenBrightnessChanged(systemBrightness);
        } catch (RemoteException e) {
            Log.e(TAG, "Error notifying screen brightness: ", e);
        }
    }

    /**
     * Removes this ContentObserver from the contentResolver, and causes it to stop passing
     * on screen brightness updates.
     */
    @Override
    public void close() {
        mContentResolver.unregisterContentObserver(this);
    }

    /**
     * Returns the cached proxy or looks up the binder and caches it. Throws RemoteException when
     * the service is not registered or linkToDeath fails; in either case nothing is cached.
     */
    private IArcvmPowerService getArcvmPowerService() throws RemoteException {
        synchronized (mLock) {
            if (mArcvmPowerService != null) {
                return mArcvmPowerService;
            }

            IBinder binder = ServiceManager.getService("arcvm_power");
            if (binder == null) {
                throw new RemoteException("Could not connect to ArcvmPowerService.");
            }
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.i(TAG, "ArcvmPowerService binder died.");
                    synchronized (mLock) {
                        // Clearing the cache under the same lock makes the next
                        // getArcvmPowerService call perform a fresh lookup.
                        mArcvmPowerService = null;
                    }
                }
            }, /* flags */ 0);

            mArcvmPowerService = IArcvmPowerService.Stub.asInterface(binder);

            return mArcvmPowerService;
        }
    }

    /**
     * Creates a new ArcvmPowerObserver and registers it with the passed ContentResolver.
     * This allows the ArcvmPowerObserver to start receiving android system brightness updates,
     * and passing them onto the ArcvmPowerService. Can be stopped by calling close() on the
     * returned item.
     *
     * @return an AutoCloseable that, if closed, will stop the passing of android screen brightness
     * to ArcvmPowerService
     */
    public static ArcvmPowerObserver registerWith(
            ContentResolver contentResolver, Handler handler) {
        Log.d(TAG, "Registering ArcvmPowerObserver");
        // The constructor sends notifyPowerObserverStarted before registration, so the service
        // hears of the start before any brightness update can arrive.
        ArcvmPowerObserver observer = new ArcvmPowerObserver(contentResolver, handler);
        contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                /* notifyForDescendants */ false, observer);
        return observer;
    }
}
