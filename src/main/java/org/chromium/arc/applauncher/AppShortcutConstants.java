/*
 * Has no members, and its private constructor blocks instantiation.
 */
package org.chromium.arc.applauncher;

public class AppShortcutConstants {

    private AppShortcutConstants() {
    }

}
