/*
 * Defines a one-way Binder callback that signals a close request for a task. Proxy sends
 * onCloseRequest with FLAG_ONEWAY and no reply parcel, so the caller does not wait for the handler
 * and gets no remote exception back. Stub.onTransact runs onCloseRequest without writing a reply.
 * asInterface returns the local object in the same process or wraps a remote binder in Proxy.
 * Default is a no-op implementation.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskCloserCallback extends IInterface {

    
    void onCloseRequest() throws RemoteException;

    abstract class Stub extends Binder implements ITaskCloserCallback {
        private static final String DESCRIPTOR =
                "org.chromium.arc.applauncher.ITaskCloserCallback";

        /**
         * Proxy and onTransact must agree on this code for dispatch to reach onCloseRequest.
         */
        static final int TRANSACTION_onCloseRequest = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        
        /**
         * Returns null for a null binder, which lets a missing callback travel as null.
         */
        public static ITaskCloserCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder created in this process under this descriptor resolves to the object
            // itself, so the call runs directly and synchronously rather than through Binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITaskCloserCallback) {
                return (ITaskCloserCallback) iin;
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
                case TRANSACTION_onCloseRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply, because a one-way transaction has no reply for
                    // the caller to read.
                    onCloseRequest();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITaskCloserCallback {
            /**
             * Used only when transact returns false; getDefaultImpl exposes it.
             */
            public static ITaskCloserCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCloseRequest() throws RemoteException {
                // Only a data parcel is needed, since a one-way call carries no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // FLAG_ONEWAY returns as soon as the transaction is queued, so the handler's
                    // work and any exception it throws are not seen here.
                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_onCloseRequest, _data, null,
                                    FLAG_ONEWAY);
                    // On an unhandled code with a default present, the default runs in the
                    // caller's thread.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCloseRequest();
                        return;
                    }
                } finally {
                    // Recycled in finally so the parcel returns to the pool even if transact
                    // throws.
                    _data.recycle();
                }
            }
        }

        public static ITaskCloserCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    class Default implements ITaskCloserCallback {
        @Override
        public void onCloseRequest() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
