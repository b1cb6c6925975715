/*
 * Stand-in for the host's "Wayland" binder service, the receiving side of IWaylandService. It
 * translates host display ids to physical display ids through the table it is given, and throws
 * NoSuchElementException for an id the table lacks. A start or a test registers it under "Wayland"
 * with Robolectric's ShadowServiceManager.addBinderService.
 */
package org.chromium.arc.wayland;

import android.os.IBinder;

import java.util.Map;
import java.util.NoSuchElementException;

public class WaylandServiceStandIn extends IWaylandService.Stub {
    private final Map<Long, Long> mPhysicalDisplayIds;

    public WaylandServiceStandIn(Map<Long, Long> physicalDisplayIds) {
        mPhysicalDisplayIds = physicalDisplayIds;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public long translateDisplayId(long displayId) {
        final Long physicalDisplayId = mPhysicalDisplayIds.get(displayId);
        System.out.println("Wayland: translateDisplayId(" + displayId + ") = " + physicalDisplayId);
        if (physicalDisplayId == null) {
            throw new NoSuchElementException("Unknown display " + displayId);
        }
        return physicalDisplayId;
    }
}
