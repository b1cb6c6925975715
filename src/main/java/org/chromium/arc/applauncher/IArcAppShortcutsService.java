/*
 * Defines the Binder service for app shortcuts: launching a shortcut from an intent URI, and
 * fetching shortcuts for one package or for a global query. Fetches return nothing directly;
 * results travel back through the IArcAppShortcutsReceiver passed in the call. Proxy writes the
 * interface token and then the arguments in parameter order, and transacts synchronously.
 * Stub.onTransact reads them in the same order and turns the receiver binder back into an
 * interface before calling the implementation. Default gives no-op bodies.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IArcAppShortcutsService extends IInterface {

    void launchAppShortcutItem(
            String intentUri, String packageName, int layer)
            throws RemoteException;

    /**
     * The method returns void, so any shortcuts must reach the caller through
     * receiver.onReceiveResults.
     */
    void getAppShortcutItems(String packageName, IArcAppShortcutsReceiver receiver)
            throws RemoteException;

    /**
     * Neither side interprets param or filter here; they are passed through unchanged.
     */
    void getAppShortcutGlobalQueryItems(String param, int filter,
            IArcAppShortcutsReceiver receiver)
            throws RemoteException;

    abstract class Stub extends Binder implements IArcAppShortcutsService {
        private static final String DESCRIPTOR =
                "org.chromium.arc.applauncher.IArcAppShortcutsService";

        /**
         * These codes do not follow declaration order, so Proxy and onTransact must name the same
         * constant for each method, or a call dispatches to the wrong method.
         */
        static final int TRANSACTION_getAppShortcutGlobalQueryItems =
                IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getAppShortcutItems = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_launchAppShortcutItem = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IArcAppShortcutsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IArcAppShortcutsService) {
                return (IArcAppShortcutsService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the Binder framework with this interface's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getAppShortcutGlobalQueryItems: {
                    data.enforceInterface(DESCRIPTOR);
                    String param = data.readString();
                    int filter = data.readInt();
                    // A null receiver from Proxy arrives as a null binder, and asInterface then
                    // returns null, so implementations must accept a null receiver.
                    IArcAppShortcutsReceiver receiver =
                            IArcAppShortcutsReceiver.Stub.asInterface(data.readStrongBinder());
                    getAppShortcutGlobalQueryItems(param, filter, receiver);
                    reply.writeNoException();
                    return true;
                }
                // Reads packageName and then the binder, matching the write order in
                // Proxy.getAppShortcutItems.
                case TRANSACTION_getAppShortcutItems: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    IArcAppShortcutsReceiver receiver =
                            IArcAppShortcutsReceiver.Stub.asInterface(data.readStrongBinder());
                    getAppShortcutItems(packageName, receiver);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_launchAppShortcutItem: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order intentUri, packageName, layer must match the writes in
                    // Proxy.launchAppShortcutItem, or the strings and int are misread.
                    String intentUri = data.readString();
                    String packageName = data.readString();
                    int layer = data.readInt();
                    launchAppShortcutItem(intentUri, packageName, layer);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Forwards each call to mRemote as a synchronous transaction with a reply parcel.
         */
        private static class Proxy implements IArcAppShortcutsService {
            /**
             * Fallback used only when transact returns false; getDefaultImpl exposes it.
             */
            public static IArcAppShortcutsService sDefaultImpl;
            /**
             * Target of every transact, and the binder that asBinder hands out.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void launchAppShortcutItem(
                    String intentUri, String packageName, int layer)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(intentUri);
                    _data.writeString(packageName);
                    _data.writeInt(layer);

                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_launchAppShortcutItem, _data, _reply,
                                    0);
                    // If the remote side did not handle the code and a default exists, the call is
                    // forwarded to the default and no reply is read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().launchAppShortcutItem(intentUri, packageName, layer);
                        return;
                    }
                    // Rethrows any exception the service wrote into the reply, so a failure in the
                    // remote implementation surfaces to the caller.
                    _reply.readException();
                } finally {
                    // Recycled in finally so both parcels go back to the pool even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAppShortcutItems(String packageName, IArcAppShortcutsReceiver receiver)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // A null receiver is sent as a null binder, which onTransact turns back into
                    // null.
                    _data.writeStrongBinder((receiver != null) ? receiver.asBinder() : null);

                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_getAppShortcutItems, _data, _reply,
                                    0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().getAppShortcutItems(packageName, receiver);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAppShortcutGlobalQueryItems(String param, int filter,
                    IArcAppShortcutsReceiver receiver)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written before filter and the receiver, the order onTransact reads them back
                    // in.
                    _data.writeString(param);
                    _data.writeInt(filter);
                    _data.writeStrongBinder((receiver != null) ? receiver.asBinder() : null);

                    // Flag 0 makes this a blocking two-way call that waits for the reply.
                    boolean _status = mRemote.transact(
                            Stub.TRANSACTION_getAppShortcutGlobalQueryItems, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().getAppShortcutGlobalQueryItems(param, filter, receiver);
                        return;
                    }
                    // Rethrows a remote exception recorded by the service.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static IArcAppShortcutsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    class Default implements IArcAppShortcutsService {
        @Override
        public void launchAppShortcutItem(
                String intentUri, String packageName, int layer)
                throws RemoteException {
        }

        @Override
        public void getAppShortcutItems(String packageName, IArcAppShortcutsReceiver receiver)
                throws RemoteException {
        }

        @Override
        public void getAppShortcutGlobalQueryItems(String param, int filter,
                IArcAppShortcutsReceiver receiver)
                throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
