/*
 * Stand-in for the host's "arcvm_power" binder service, the receiving side of IArcvmPowerService's
 * two one-way calls. It prints each call and keeps the last brightness. A start or a test registers
 * it under "arcvm_power" with Robolectric's ShadowServiceManager.addBinderService.
 */
package com.android.arcvm.power;

import android.os.IBinder;

public class ArcvmPowerServiceStandIn extends IArcvmPowerService.Stub {
    public volatile boolean observerStarted;
    public volatile int lastBrightness = -1;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void notifyScreenBrightnessChanged(int brightness) {
        lastBrightness = brightness;
        System.out.println("arcvm_power: notifyScreenBrightnessChanged(" + brightness + ")");
    }

    @Override
    public void notifyPowerObserverStarted() {
        observerStarted = true;
        System.out.println("arcvm_power: notifyPowerObserverStarted()");
    }
}
