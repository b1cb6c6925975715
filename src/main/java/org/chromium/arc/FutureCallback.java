/*
 * A one-shot answer from the host that a caller can wait for. set hands over the answer and get
 * waits for it. A FutureCallback is registered with the CancellationRelay it is made with, so
 * cancelling the relay ends the wait: get then throws ExecutionException caused by a
 * CancellationException.
 */
package org.chromium.arc;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class FutureCallback<T> {
    private final CompletableFuture<T> mFuture = new CompletableFuture<>();
    private final CancellationRelay mRelay;

    public FutureCallback(CancellationRelay relay) {
        mRelay = relay;
        relay.register(this);
    }

    public void set(T result) {
        mRelay.unregister(this);
        mFuture.complete(result);
    }

    public T get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    void cancel() {
        mFuture.completeExceptionally(new CancellationException("The host went away."));
    }
}
