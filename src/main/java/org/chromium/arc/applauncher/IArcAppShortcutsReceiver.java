/*
 * Defines a Binder callback that delivers a list of AppShortcutItemInfo. Callers turn an IBinder
 * into this interface with Stub.asInterface, which returns the local object in the same process or
 * wraps a remote binder in Proxy. Proxy marshals the list into a Parcel and transacts. On the
 * other side, Stub.onTransact unmarshals the list and calls the implementer's onReceiveResults.
 * Default is a no-op implementation.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IArcAppShortcutsReceiver extends IInterface {

    void onReceiveResults(List<AppShortcutItemInfo> results)
            throws RemoteException;

    abstract class Stub extends Binder implements IArcAppShortcutsReceiver {
        private static final String DESCRIPTOR =
                "org.chromium.arc.applauncher.IArcAppShortcutsReceiver";

        /**
         * Proxy and onTransact must use the same code, or the call is not dispatched to
         * onReceiveResults.
         */
        static final int TRANSACTION_onReceiveResults = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        
        public static IArcAppShortcutsReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface is non-null only for a binder created in this process with
            // attachInterface under this descriptor, so same-process callers skip parceling
            // entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IArcAppShortcutsReceiver) {
                return (IArcAppShortcutsReceiver) iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReceiveResults: {
                    // Checks the token written by writeInterfaceToken in Proxy and throws
                    // SecurityException on a mismatch.
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArrayList builds each element through CREATOR, and a null list
                    // written by writeTypedList comes back as null.
                    java.util.List<org.chromium.arc.applauncher.AppShortcutItemInfo> results =
                            data.createTypedArrayList(
                                    org.chromium.arc.applauncher.AppShortcutItemInfo.CREATOR);
                    onReceiveResults(results);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IArcAppShortcutsReceiver {
            /**
             * Used only when transact returns false; getDefaultImpl exposes it.
             */
            public static IArcAppShortcutsReceiver sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onReceiveResults(List<AppShortcutItemInfo> results)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(results);

                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_onReceiveResults, _data, _reply, 0);
                    // When the remote side reports the code as unhandled and a default exists, the
                    // call goes to the default instead of reading a reply.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onReceiveResults(results);
                        return;
                    }
                    // Rethrows an exception the remote side recorded in the reply;
                    // writeNoException in onTransact makes this return normally.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static IArcAppShortcutsReceiver getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    class Default implements IArcAppShortcutsReceiver {
        @Override
        public void onReceiveResults(List<AppShortcutItemInfo> results) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
