package com.valvolia.device;

/**
 * Told by PhoneSystemTimeChangedReceiver when the phone's clock or time zone changes.
 */
public interface TheTimeChangedByHandle {
    void onTimeChanged();
}
