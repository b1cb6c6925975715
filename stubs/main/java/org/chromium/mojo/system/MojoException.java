/*
 * Stand-in for the Mojo system library's MojoException: the error a Mojo connection reports to
 * Interface.onConnectionError when its pipe breaks.
 */
package org.chromium.mojo.system;

public class MojoException extends RuntimeException {
    public MojoException(String message) {
        super(message);
    }
}
