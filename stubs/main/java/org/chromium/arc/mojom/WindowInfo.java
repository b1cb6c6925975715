/* Stand-in for the generated Mojo struct arc.mojom.WindowInfo: where and how a launched activity's window is shown. */
package org.chromium.arc.mojom;

public final class WindowInfo {
    public int windowId;
    public int state;
    public long displayId;
    public Rect bounds;
}
