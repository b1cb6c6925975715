/*
 * Stand-in for the Mojo bindings' Interface: what every Mojo interface implementation answers,
 * closing and connection errors. Manager names the interface type of a MANAGER constant, which
 * ArcBridgeSupport.buildThreadSafeProxy takes.
 */
package org.chromium.mojo.bindings;

import org.chromium.mojo.system.MojoException;

public interface Interface {
    void close();

    void onConnectionError(MojoException e);

    /** Identifies the Mojo interface I; the generated bindings hold one as MANAGER. */
    final class Manager<I extends Interface> {}
}
