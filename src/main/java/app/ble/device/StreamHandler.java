package app.ble.device;

import app.continuation.s0_2;
import z4.g_2;
import z4.h_2;

/**
 * Binds one stream kind to one plugin sink: 0 attr, 1 single attr, 2 BLE state, 3 scan, 4 file
 * list, any other value firmware.
 */
public final class StreamHandler implements z4.j_2 {
    // Selects which of the plugin's event sinks this handler manages.
    public final int kind;
    public final DeviceBridgePlugin plugin;

    public StreamHandler(DeviceBridgePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(Object arguments) {
        switch(this.kind) {
            case 0: {
                DeviceBridgePlugin plugin = this.plugin;
                // Kinds 0 and 1 share plugin.helper, so cancelling either stream cancels that job
                // for both.
                s0_2 job = plugin.helper;
                if(job != null) {
                    job.cancel(null);
                }
                // Once cleared, coroutines that read this sink find null and drop their payload.
                plugin.attrSink = null;
                return;
            }
            case 1: {
                DeviceBridgePlugin plugin = this.plugin;
                s0_2 job = plugin.helper;
                if(job != null) {
                    job.cancel(null);
                }
                plugin.singleAttrSink = null;
                return;
            }
            case 2: {
                this.plugin.bleStateSink = null;
                return;
            }
            case 3: {
                this.plugin.scanSink = null;
                return;
            }
            case 4: {
                this.plugin.fileListSink = null;
                return;
            }
            // Any kind outside 0 to 4 lands here in both switches, so the two switches must keep
            // the same mapping.
            default: {
                this.plugin.firmwareSink = null;
            }
        }
    }

    @Override
    public final void onListen(Object arguments, g_2 events) {
        switch(this.kind) {
            case 0: {
                // A g_2 that is not an h_2 throws ClassCastException here.
                this.plugin.attrSink = (h_2)events;
                return;
            }
            case 1: {
                this.plugin.singleAttrSink = (h_2)events;
                return;
            }
            case 2: {
                this.plugin.bleStateSink = (h_2)events;
                return;
            }
            case 3: {
                this.plugin.scanSink = (h_2)events;
                return;
            }
            case 4: {
                this.plugin.fileListSink = (h_2)events;
                return;
            }
            default: {
                this.plugin.firmwareSink = (h_2)events;
            }
        }
    }
}
