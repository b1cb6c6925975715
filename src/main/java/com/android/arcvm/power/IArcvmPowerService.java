/*
 * Declares the binder interface for the power service: two one-way notifications, a brightness
 * value and an observer-started signal. Stub.asInterface turns an IBinder into a usable object. It
 * returns the in-process implementation when one is attached under DESCRIPTOR, and otherwise a
 * Proxy that marshals each call into a Parcel and sends it with transact. Neither method waits for
 * or reads a reply.
 */
package com.android.arcvm.power;

import android.os.RemoteException;

/**
 * API of the ArcvmPowerService.
 */
public interface IArcvmPowerService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IArcvmPowerService {
        private static final String DESCRIPTOR = "com.android.arcvm.power.IArcvmPowerService";

        /**
         * Transaction codes count from FIRST_CALL_TRANSACTION in declaration order, as the
         * receiving side switches on them; any other code reaches the wrong handler.
         */
        static final int TRANSACTION_notifyScreenBrightnessChanged =
            (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_notifyPowerObserverStarted =
            (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Cast an IBinder object into an IArcvmPowerService interface,
         * generating a proxy if needed.
         */
        public static IArcvmPowerService asInterface(android.os.IBinder ibinder) {
            // A null binder yields null rather than a proxy, so callers must check before use.
            if (ibinder == null) {
                return null;
            }
            // A non-null local interface means the service lives in this process, so calls skip
            // parceling entirely.
            android.os.IInterface iInterface =
                    ibinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IArcvmPowerService) {
                return (IArcvmPowerService) iInterface;
            }
            return new Proxy(ibinder);
        }

        public static IArcvmPowerService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IArcvmPowerService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder binder) {
                mRemote = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Fallback used by both proxy methods when transact reports that the call was not
             * handled.
             */
            public static IArcvmPowerService sDefaultImpl;

            @Override public void notifyScreenBrightnessChanged(int brightness)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    // The interface token goes first so the receiver can check that the Parcel was
                    // built for this interface.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(brightness);

                    // FLAG_ONEWAY with a null reply returns without waiting for the receiver, so
                    // failures inside the service never reach this caller.
                    boolean status =
                        mRemote.transact(Stub.TRANSACTION_notifyScreenBrightnessChanged, data,
                                         /* reply */ null, android.os.IBinder.FLAG_ONEWAY);
                    // Only a false return from transact, together with a set default
                    // implementation, redirects the call.
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().notifyScreenBrightnessChanged(brightness);
                    }
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override public void notifyPowerObserverStarted() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    boolean status =
                        mRemote.transact(Stub.TRANSACTION_notifyPowerObserverStarted, data,
                                         /* reply */ null, android.os.IBinder.FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().notifyPowerObserverStarted();
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void notifyScreenBrightnessChanged(int brightness) throws RemoteException;
    void notifyPowerObserverStarted() throws RemoteException;
}
