package org.chromium.arc.display;

/**
 * Possible screen transformations.
 */
public @interface Transform {
}
