/*
 * Handler that has the shared DeviceManager sync phone time to the device on each change.
 */
package com.valvolia.device;

public final class TimeChangeListener implements TheTimeChangedByHandle {

    @Override
    public final void onTimeChanged() {
        DeviceManager.INSTANCE.syncPhoneTimeToDevice();
    }
}
