/*
 * Declares a final class with no fields or methods.
 */
package org.chromium.arc.applauncher;

public final class AppVisibilityHandler {
    
}
