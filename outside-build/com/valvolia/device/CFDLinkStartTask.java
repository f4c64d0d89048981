/*
 * Runnable that, when run, asks the native layer to check upgrade timeouts.
 */
package com.valvolia.device;

public final class CFDLinkStartTask implements Runnable {

    @Override
    public final void run() {
        CFDLinkNativeJni.checkUpgradeTimeout();
    }
}
