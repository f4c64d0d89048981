/*
 * Callback reporting progress, then success or a failure code.
 */
package com.valvolia.device.utils;

public interface ProgressAndResult {
    void progress(int progress);

    void success();

    void fail(int errorType);
}
