/*
 * Declares an empty nested permission class and nothing else.
 */
package org.chromium.arc.intent_helper;

public final class Manifest {
    public static final class permission {
    }
}
