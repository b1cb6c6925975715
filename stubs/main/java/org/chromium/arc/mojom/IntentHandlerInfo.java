/* Stand-in for the generated Mojo struct arc.mojom.IntentHandlerInfo: an activity that can handle an intent. */
package org.chromium.arc.mojom;

public final class IntentHandlerInfo {
    public String name;
    public String packageName;
    public String activityName;
    public String action;
    public int actionType;
    public boolean isPreferred;
    public String fallbackUrl;
}
