package org.chromium.arc.display;

/**
 * Possible display layout modes.
 */
public @interface LayoutMode {
}
