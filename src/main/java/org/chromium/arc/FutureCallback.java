/*
 * A one-shot answer from the host that a caller can wait for. set hands over the answer and get
 * waits for it. A FutureCallback is registered with the CancellationRelay it is made with, so
 * cancelling the relay ends the wait: get then throws ExecutionException caused by a
 * CancellationException.
 */
package org.chromium.arc;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class FutureCallback<T> {
    private final CancellationRelay mRelay;
    private T mResult;
    private boolean mDone;
    private boolean mCancelled;

    public FutureCallback(CancellationRelay relay) {
        mRelay = relay;
        relay.register(this);
    }

    public void set(T result) {
        mRelay.unregister(this);
        synchronized (this) {
            if (!mDone) {
                mResult = result;
                mDone = true;
                notifyAll();
            }
        }
    }

    public synchronized T get() throws InterruptedException, ExecutionException {
        while (!mDone) {
            wait();
        }
        if (mCancelled) {
            throw new ExecutionException(new CancellationException("The host went away."));
        }
        return mResult;
    }

    synchronized void cancel() {
        if (!mDone) {
            mCancelled = true;
            mDone = true;
            notifyAll();
        }
    }
}
