/*
 * Routes Flutter event-channel listen and cancel calls to one of six sink fields on the shared
 * plugin, chosen by the kind number fixed at construction. The coroutine steps read those fields
 * when they run, so a sink set here receives their events until the matching cancel clears it.
 * Kinds 0 and 1 also cancel the plugin's watcher job on cancel.
 */
package app.ble.device;

import io.flutter.plugin.common.EventChannel;
import kotlinx.coroutines.Job;

public final class StreamHandler implements EventChannel.StreamHandler {
    // Selects which of the plugin's event sinks this handler manages.
    public final int kind;
    public final DeviceBridgePlugin plugin;

    public StreamHandler(DeviceBridgePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(Object arguments) {
        // Kinds 0 to 4 each clear one named sink; every other value, negative or above 4, falls to
        // the default and clears firmwareSink.
        switch(this.kind) {
            case 0: {
                DeviceBridgePlugin plugin = this.plugin;
                // Kinds 0 and 1 share plugin.watcherJob, so cancelling either stream cancels that job
                // for both.
                Job job = plugin.watcherJob;
                if(job != null) {
                    job.cancel(null);
                }
                plugin.attrSink = null;
                return;
            }
            case 1: {
                DeviceBridgePlugin plugin = this.plugin;
                Job job = plugin.watcherJob;
                if(job != null) {
                    job.cancel(null);
                }
                plugin.singleAttrSink = null;
                return;
            }
            case 2: {
                // Kinds 2 to 4 only drop their sink and leave the watcher job running.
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
            default: {
                this.plugin.firmwareSink = null;
            }
        }
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        // Uses the same kind-to-field mapping as onCancel, so a handler sets and clears the same
        // field; a second listen overwrites the stored sink without a cancel in between.
        switch(this.kind) {
            case 0: {
                // The sink is kept until onCancel clears it.
                this.plugin.attrSink = events;
                return;
            }
            case 1: {
                this.plugin.singleAttrSink = events;
                return;
            }
            case 2: {
                this.plugin.bleStateSink = events;
                return;
            }
            case 3: {
                this.plugin.scanSink = events;
                return;
            }
            case 4: {
                this.plugin.fileListSink = events;
                return;
            }
            default: {
                this.plugin.firmwareSink = events;
            }
        }
    }
}
