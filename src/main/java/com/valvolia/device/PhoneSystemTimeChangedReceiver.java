/*
 * Broadcast receiver that passes clock changes to one registered handler. TIME_SET and
 * TIMEZONE_CHANGED each call onTimeChanged once, and every other action is ignored.
 */
package com.valvolia.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PhoneSystemTimeChangedReceiver extends BroadcastReceiver {
    /**
     * Stays null until setTimeChanged runs, so time changes broadcast before that are dropped.
     */
    private TheTimeChangedByHandle byHandle;

    public PhoneSystemTimeChangedReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // A null or empty action falls through without any effect.
        if (action != null && !action.isEmpty()) {
            if (action.equals("android.intent.action.TIME_TICK")) {
                // minute ticks are ignored
            } else if (action.equals("android.intent.action.TIME_SET")) {
                if (this.byHandle != null) {
                    this.byHandle.onTimeChanged();
                }
            } else if (action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                if (this.byHandle != null) {
                    this.byHandle.onTimeChanged();
                }
            }
        }
    }

    /**
     * Replaces any earlier handler; passing null stops the forwarding.
     */
    public void setTimeChanged(TheTimeChangedByHandle byHandle) {
        this.byHandle = byHandle;
    }
}
