/*
 * Checks the power observer and three binder interfaces by calling them as another process would.
 * remote wraps a Stub so that asInterface hands back a Proxy, which forces each call through
 * Parcel marshalling and the Stub's dispatch. shortcut builds an AppShortcutItemInfo by writing
 * its fields into a Parcel in the order its CREATOR reads them. Each test records calls into a
 * list and compares it, order included, with the expected sequence.
 */
package org.chromium.arc.applauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.android.arcvm.power.ArcvmPowerObserver;
import com.android.arcvm.power.ArcvmPowerServiceStandIn;
import com.android.arcvm.power.IArcvmPowerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Jobs 29 and 31: the power observer and the app shortcut and task closer binders. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
    /** A binder of another process: it hides the local object, so callers get the Proxy. */
    private static IBinder remote(Binder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null makes asInterface skip the local object and build a Proxy
                // instead.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws android.os.RemoteException {
                // Forwards the marshalled call to the real Stub, whose transact dispatches on the
                // code and writes any reply.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private static AppShortcutItemInfo shortcut(String id, byte[] icon) {
        final Parcel parcel = Parcel.obtain();
        // Fields follow the CREATOR's read order: id, short label, then the adaptive flag written
        // as a value.
        parcel.writeString(id);
        parcel.writeString("Label " + id);
        parcel.writeValue(true);
        parcel.writeInt(icon.length);
        // An empty icon writes only its zero length and no byte array.
        if (icon.length != 0) {
            parcel.writeByteArray(icon);
        }
        // Two zero ints come next; the later check that foregroundIconPng is empty relies on them.
        parcel.writeInt(0);
        parcel.writeInt(0);
        // Package name, then type 1 and rank 4, which the shortcut test checks.
        parcel.writeString("com.example.app");
        parcel.writeInt(1);
        parcel.writeInt(4);
        // Rewinds so the CREATOR reads from the start.
        parcel.setDataPosition(0);
        final AppShortcutItemInfo info = AppShortcutItemInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    // Job 29
    @Test
    public void screenBrightnessReachesTheArcvmPowerService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ArcvmPowerServiceStandIn power = new ArcvmPowerServiceStandIn();
        // Registers the power service object under the name the observer looks up, before
        // registerWith runs.
        ShadowServiceManager.addBinderService("arcvm_power", IArcvmPowerService.class, power);

        final ArcvmPowerObserver observer = ArcvmPowerObserver.registerWith(
                app.getContentResolver(), new Handler(Looper.getMainLooper()));
        // registerWith notifies the service at once, before any setting changes.
        assertTrue(power.observerStarted);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        // The observer's Handler runs on the main looper, so the change reaches the service only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77, power.lastBrightness);

        observer.close();
        // After close, the change to 12 must not reach the service, so the last value stays 77.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77, power.lastBrightness);

        // A service in another process gets each call under its declaration-order code.
        final List<String> received = new ArrayList<>();
        // A plain Binder with no attached interface also makes asInterface return a Proxy, so the
        // codes it sends can be recorded.
        final IArcvmPowerService remote = IArcvmPowerService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Fails unless the Proxy wrote the interface token first; a call with an argument
                // then has an int left to read.
                data.enforceInterface("com.android.arcvm.power.IArcvmPowerService");
                received.add(code + (data.dataAvail() > 0 ? " " + data.readInt() : ""));
                return true;
            }
        });
        remote.notifyPowerObserverStarted();
        remote.notifyScreenBrightnessChanged(33);
        // FIRST_CALL_TRANSACTION is 1, so the brightness call arrives as "1 33" and the started
        // call as "2", meaning brightness is declared first.
        assertEquals(List.of(String.valueOf(IBinder.FIRST_CALL_TRANSACTION + 1),
                IBinder.FIRST_CALL_TRANSACTION + " 33"), received);
    }

    // Job 31
    @Test
    public void appShortcutsCrossABinder() throws Exception {
        final List<String> calls = new ArrayList<>();
        final List<AppShortcutItemInfo> received = new ArrayList<>();
        // The receiver also goes through remote, so results cross one binder to the service and
        // another back to the receiver.
        final IArcAppShortcutsReceiver receiver = IArcAppShortcutsReceiver.Stub.asInterface(
                remote(new IArcAppShortcutsReceiver.Stub() {
                    @Override
                    public void onReceiveResults(List<AppShortcutItemInfo> results) {
                        received.addAll(results);
                    }
                }));
        final IArcAppShortcutsService.Stub local = new IArcAppShortcutsService.Stub() {
            @Override
            public void launchAppShortcutItem(String intentUri, String packageName, int layer) {
                calls.add(intentUri + " " + packageName + " " + layer);
            }

            @Override
            public void getAppShortcutItems(String packageName, IArcAppShortcutsReceiver r)
                    throws android.os.RemoteException {
                // Uses the package name as the shortcut id, so the first result has id s1.
                r.onReceiveResults(List.of(shortcut(packageName, new byte[] {1, 2, 3})));
            }

            @Override
            public void getAppShortcutGlobalQueryItems(
                    String param, int filter, IArcAppShortcutsReceiver r)
                    throws android.os.RemoteException {
                calls.add(param + " " + filter);
                r.onReceiveResults(List.of(shortcut("q", new byte[0]), shortcut("r", new byte[0])));
            }
        };
        final IArcAppShortcutsService shortcuts = IArcAppShortcutsService.Stub.asInterface(
                remote(local));
        // Shows that calls go through a Proxy rather than straight to the local Stub.
        assertNotSame(local, shortcuts);

        shortcuts.launchAppShortcutItem("intent:#Intent;end", "com.example.app", 2);
        shortcuts.getAppShortcutItems("s1", receiver);
        shortcuts.getAppShortcutGlobalQueryItems("maps", 3, receiver);

        assertEquals(List.of("intent:#Intent;end com.example.app 2", "maps 3"), calls);
        // One item comes from getAppShortcutItems and two from the global query, in arrival order,
        // so index 2 is r.
        assertEquals(3, received.size());
        final AppShortcutItemInfo first = received.get(0);
        assertEquals("s1", first.shortcutId);
        assertEquals("Label s1", first.shortLabel);
        assertTrue(first.isAdaptiveIcon);
        assertArrayEquals(new byte[] {1, 2, 3}, first.iconPng);
        assertEquals(0, first.foregroundIconPng.length);
        assertEquals("com.example.app", first.packageName);
        assertEquals(1, first.type);
        assertEquals(4, first.rank);
        assertEquals("r", received.get(2).shortcutId);
    }

    @Test
    public void taskCloserCrossesABinderAndCallsBack() throws Exception {
        final List<String> calls = new ArrayList<>();
        // Both binders record into the same list, so its order shows the callback ran inside
        // notifyCloseInProgress.
        final ITaskCloserCallback callback = ITaskCloserCallback.Stub.asInterface(
                remote(new ITaskCloserCallback.Stub() {
                    @Override
                    public void onCloseRequest() {
                        calls.add("onCloseRequest");
                    }
                }));
        final ITaskCloserService closer = ITaskCloserService.Stub.asInterface(
                remote(new ITaskCloserService.Stub() {
                    private ITaskCloserCallback mHandler;

                    @Override
                    public void setHandler(int taskId, ITaskCloserCallback cb) {
                        calls.add("setHandler " + taskId);
                        mHandler = cb;
                    }

                    @Override
                    public void notifyCloseInProgress(int taskId)
                            throws android.os.RemoteException {
                        calls.add("notifyCloseInProgress " + taskId);
                        // Calls back through the handler stored by setHandler, so setHandler must
                        // come first or mHandler is null.
                        mHandler.onCloseRequest();
                    }

                    @Override
                    public void cancelClose(int taskId) {
                        calls.add("cancelClose " + taskId);
                    }

                    @Override
                    public void finishClose(int taskId) {
                        calls.add("finishClose " + taskId);
                    }
                }));

        closer.setHandler(5, callback);
        closer.notifyCloseInProgress(5);
        closer.cancelClose(5);
        // This implementation records the task id as given, without checking it against the one
        // passed to setHandler.
        closer.finishClose(6);

        assertEquals(List.of("setHandler 5", "notifyCloseInProgress 5", "onCloseRequest",
                "cancelClose 5", "finishClose 6"), calls);
    }
}
