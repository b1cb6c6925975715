/*
 * Defines the Binder service that coordinates closing a task, keyed by integer task id. setHandler
 * registers an ITaskCloserCallback for a task, and notifyCloseInProgress, cancelClose and
 * finishClose report on that task's close. Each Proxy method writes the interface token and
 * taskId, plus the callback binder for setHandler. It then transacts synchronously and rethrows
 * any remote exception. Stub.onTransact reads the same fields in the same order and calls the
 * implementation. Default gives no-op bodies.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskCloserService extends IInterface {

    /**
     * cb may be null; it is sent as a null binder and reaches the implementation as null.
     */
    void setHandler(int taskId, ITaskCloserCallback cb)
            throws RemoteException;

    
    void notifyCloseInProgress(int taskId) throws RemoteException;

    void cancelClose(int taskId) throws RemoteException;

    void finishClose(int taskId) throws RemoteException;

    abstract class Stub extends Binder implements ITaskCloserService {
        private static final String DESCRIPTOR =
                "org.chromium.arc.applauncher.ITaskCloserService";

        /**
         * Proxy and onTransact must use the same code for each method, or calls dispatch to the
         * wrong method.
         */
        static final int TRANSACTION_setHandler = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_notifyCloseInProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancelClose = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_finishClose = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaskCloserService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITaskCloserService) {
                return (ITaskCloserService) iin;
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
                case TRANSACTION_setHandler: {
                    data.enforceInterface(DESCRIPTOR);
                    int taskId = data.readInt();
                    // A callback from another process is wrapped in ITaskCloserCallback's Proxy,
                    // so calling onCloseRequest on it is one-way. A same-process callback is
                    // returned as itself and runs inline.
                    ITaskCloserCallback cb =
                            ITaskCloserCallback.Stub.asInterface(data.readStrongBinder());
                    setHandler(taskId, cb);
                    reply.writeNoException();
                    return true;
                }
                // The three per-task notifications below share one layout: the token, then a
                // single int taskId.
                case TRANSACTION_notifyCloseInProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int taskId = data.readInt();
                    notifyCloseInProgress(taskId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelClose: {
                    data.enforceInterface(DESCRIPTOR);
                    int taskId = data.readInt();
                    cancelClose(taskId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_finishClose: {
                    data.enforceInterface(DESCRIPTOR);
                    int taskId = data.readInt();
                    finishClose(taskId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Forwards each call to mRemote as a blocking transaction with a reply parcel.
         */
        private static class Proxy implements ITaskCloserService {
            /**
             * Fallback used only when transact returns false; getDefaultImpl exposes it.
             */
            public static ITaskCloserService sDefaultImpl;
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
            public void setHandler(int taskId, ITaskCloserCallback cb)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // taskId is written before the binder, the order onTransact reads them back
                    // in.
                    _data.writeInt(taskId);
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);

                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_setHandler, _data, _reply, 0);
                    // If the remote side did not handle the code and a default exists, the call
                    // goes to the default and no reply is read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setHandler(taskId, cb);
                        return;
                    }
                    // Rethrows any exception the service recorded, so registration failures reach
                    // the caller.
                    _reply.readException();
                } finally {
                    // Recycled in finally so both parcels go back to the pool even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyCloseInProgress(int taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);

                    // Flag 0 makes the caller wait until the service has handled the notification.
                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_notifyCloseInProgress, _data, _reply,
                                    0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyCloseInProgress(taskId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelClose(int taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);

                    // Synchronous like the other calls, so cancelClose has completed remotely when
                    // this returns without an exception.
                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_cancelClose, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().cancelClose(taskId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void finishClose(int taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);

                    // Returns after the service's finishClose has run, or rethrows what it raised.
                    boolean _status =
                            mRemote.transact(Stub.TRANSACTION_finishClose, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().finishClose(taskId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static ITaskCloserService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    class Default implements ITaskCloserService {
        @Override
        public void setHandler(int taskId, ITaskCloserCallback cb)
                throws RemoteException {
        }

        
        @Override
        public void notifyCloseInProgress(int taskId) throws RemoteException {
        }

        @Override
        public void cancelClose(int taskId) throws RemoteException {
        }

        @Override
        public void finishClose(int taskId) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
