/*
 * Declares the binder interface of the host's Wayland service: one two-way call that translates a
 * host display ID into a physical display ID. Stub.asInterface turns an IBinder into a usable
 * object. It returns the in-process implementation when one is attached under DESCRIPTOR, and
 * otherwise a Proxy that marshals the call into a Parcel, sends it with transact and reads the
 * answer from the reply.
 */
package org.chromium.arc.wayland;

import android.os.RemoteException;

/**
 * API of the Wayland service.
 */
public interface IWaylandService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IWaylandService {
        private static final String DESCRIPTOR = "org.chromium.arc.wayland.IWaylandService";

        static final int TRANSACTION_translateDisplayId =
            (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Cast an IBinder object into an IWaylandService interface,
         * generating a proxy if needed.
         */
        public static IWaylandService asInterface(android.os.IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            android.os.IInterface iInterface =
                    ibinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IWaylandService) {
                return (IWaylandService) iInterface;
            }
            return new Proxy(ibinder);
        }

        public static IWaylandService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IWaylandService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder binder) {
                mRemote = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Fallback used when transact reports that the call was not handled.
             */
            public static IWaylandService sDefaultImpl;

            @Override public long translateDisplayId(long displayId)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(displayId);

                    boolean status =
                        mRemote.transact(Stub.TRANSACTION_translateDisplayId, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().translateDisplayId(displayId);
                    }
                    // Rethrows an exception the service wrote into the reply.
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    long translateDisplayId(long displayId) throws RemoteException;
}
