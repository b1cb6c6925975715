/*
 * Ends waits on a host that went away. Each FutureCallback registers itself when it is made and
 * leaves once it is answered. cancel ends every wait registered until then, so that their get
 * throws ExecutionException, and forgets them; waits registered afterwards are left alone.
 */
package org.chromium.arc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CancellationRelay {
    private final Set<FutureCallback<?>> mFutures = new HashSet<>();

    synchronized void register(FutureCallback<?> future) {
        mFutures.add(future);
    }

    synchronized void unregister(FutureCallback<?> future) {
        mFutures.remove(future);
    }

    /**
     * mayInterruptIfRunning follows Future.cancel; a waiting thread is woken either way.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        final List<FutureCallback<?>> futures;
        synchronized (this) {
            futures = new ArrayList<>(mFutures);
            mFutures.clear();
        }
        for (FutureCallback<?> future : futures) {
            future.cancel();
        }
    }
}
