/*
 * Maps a Chrome display ID to an Android logical display ID. It asks the Wayland binder service
 * for the physical display ID, then matches that against a cached array of Displays. The cache is
 * filled in the constructor and replaced when DisplayManager reports a display added or removed.
 * These callbacks run on the main looper, and mLock guards both the cache and the lazily fetched
 * service. A failure at any step comes back as Display.INVALID_DISPLAY rather than as an
 * exception.
 */
package org.chromium.arc.applauncher.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.Display;
import android.view.DisplayAddress;

import com.android.internal.annotations.GuardedBy;

import java.util.NoSuchElementException;

import org.chromium.arc.wayland.IWaylandService;

/**
 * Utility class for translating Chrome display IDs to Android display IDs.
 */
public class DisplayIdTranslator implements DisplayManager.DisplayListener {
    private static final String TAG = "DisplayIdTranslator";
    // Chrome display ID that always maps to the default Android display.
    private static final long DISPLAY_ID_PRIMARY = 255L;

    private final Object mLock = new Object();
    private final DisplayManager mDisplayManager;
    @GuardedBy("mLock") private IWaylandService mWaylandService;
    @GuardedBy("mLock") private Display[] mDisplays;

    public DisplayIdTranslator(Context context) {
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mDisplays = mDisplayManager.getDisplays();
        // The snapshot is taken before the listener is registered. A display added in between
        // appears only after the next add or remove event.
        mDisplayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
    }

    /**
     * Translate a Chrome display ID to an Android display ID.
     *
     * <p>This method blocks until a result is available.
     *
     * @param chromeDisplayId Chrome display ID that identifies the display
     * @return Android display ID
     */
    public int translate(long chromeDisplayId) {
        // These two shortcuts skip both the service and the lock, so 255 maps to
        // Display.DEFAULT_DISPLAY even when the service is unavailable.
        if (chromeDisplayId == Display.INVALID_DISPLAY) {
            return Display.INVALID_DISPLAY;
        }
        if (chromeDisplayId == DISPLAY_ID_PRIMARY) {
            return Display.DEFAULT_DISPLAY;
        }
        // The lock is held across the binder call, so display callbacks on the main looper wait
        // until translation returns.
        synchronized (mLock) {
            IWaylandService waylandService = getWaylandService();
            if (waylandService == null) {
                Log.e(TAG, "Failed to get Wayland service");
                return Display.INVALID_DISPLAY;
            }
            try {
                long physicalDisplayId = waylandService.translateDisplayId(chromeDisplayId);
                return getLogicalDisplayId(physicalDisplayId);
            } catch (RemoteException | NoSuchElementException e) {
                Log.e(TAG, "Failed translating display ID " + chromeDisplayId);
                return Display.INVALID_DISPLAY;
            }
        }
    }

    @GuardedBy("mLock")
    private IWaylandService getWaylandService() {
        // A null binder is not cached, so each call retries the lookup until the service is
        // registered. Once found, the proxy is reused.
        if (mWaylandService == null) {
            IBinder binder = ServiceManager.getService("Wayland");
            if (binder != null) {
                mWaylandService = IWaylandService.Stub.asInterface(binder);
            }
        }
        return mWaylandService;
    }

    @GuardedBy("mLock")
    private int getLogicalDisplayId(long physicalDisplayId) {
        final DisplayAddress.Physical address = DisplayAddress.fromPhysicalDisplayId(physicalDisplayId);
        // Matching uses DisplayAddress equality against the cached snapshot, so a display missing
        // from it yields INVALID_DISPLAY.
        for (Display display : mDisplays) {
            if (address.equals(display.getAddress())) {
                return display.getDisplayId();
            }
        }
        Log.e(TAG, "Unknown physical display ID " + physicalDisplayId);
        return Display.INVALID_DISPLAY;
    }

    // DisplayManager.DisplayListener
    @Override
    public void onDisplayAdded(int displayId) {
        synchronized (mLock) {
            mDisplays = mDisplayManager.getDisplays();
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        synchronized (mLock) {
            mDisplays = mDisplayManager.getDisplays();
        }
    }

    /**
     * Only additions and removals refresh the snapshot, so a changed display keeps its old entry.
     */
    @Override
    public void onDisplayChanged(int displayId) {}
}
