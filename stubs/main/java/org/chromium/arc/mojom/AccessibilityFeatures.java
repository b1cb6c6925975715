/* Stand-in for the generated Mojo struct arc.mojom.AccessibilityFeatures: which of the host's accessibility features are on. */
package org.chromium.arc.mojom;

public final class AccessibilityFeatures {
    public boolean spokenFeedbackEnabled;
    public boolean focusHighlightEnabled;
    public boolean screenMagnifierEnabled;
    public boolean dockedMagnifierEnabled;
    public boolean selectToSpeakEnabled;
    public boolean switchAccessEnabled;
}
