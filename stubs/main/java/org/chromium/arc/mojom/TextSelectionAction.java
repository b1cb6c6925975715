/* Stand-in for the generated Mojo struct arc.mojom.TextSelectionAction: an action offered for selected text. */
package org.chromium.arc.mojom;

public final class TextSelectionAction {
    public ActivityName activity;
    public String title;
    public ActivityIcon icon;
    public ArcBitmap bitmapIcon;
    public IntentInfo actionIntent;
    public boolean textClassifierAction;
}
