/*
 * The default case forwards success to the ScanController's sink, and skips it while eventSink is
 * null.
 */
import b4.ScanController;

import z4.EventSink;

            default:
                // notify the registered sink
                EventSink sink = ((ScanController) target).eventSink;
                if (sink != null) {
                    sink.onStateChanged(success);
                }
                return;
