/* Stand-in for the generated Mojo struct arc.mojom.ActivityName: an Android activity: its package and class name. */
package org.chromium.arc.mojom;

public final class ActivityName {
    public String packageName;
    public String activityName;
}
