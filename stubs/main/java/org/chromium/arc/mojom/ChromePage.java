/*
 * Stand-in for the generated Mojo enum arc.mojom.ChromePage: the host's settings and browser pages,
 * by id.
 */
package org.chromium.arc.mojom;

import java.util.Set;

public final class ChromePage {
    private static final Set<Integer> KNOWN_VALUES = Set.of(0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12,
            13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 71, 72, 90);

    private ChromePage() {}

    public static boolean isKnownValue(int value) {
        return KNOWN_VALUES.contains(value);
    }
}
