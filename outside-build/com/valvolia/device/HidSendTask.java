package com.valvolia.device;

public final class HidSendTask implements Runnable {

    // selects which manager routine run() calls
    public final int kind;
    public final CFDLinkHidManager hidManager;
    public final byte[][] packets;
    public final int index;

    public HidSendTask(CFDLinkHidManager hidManager, byte[][] packets, int index, int kind) {
        this.kind = kind;
        this.hidManager = hidManager;
        this.packets = packets;
        this.index = index;
    }


    @Override
    public final void run() {
        // 0 writes a single firmware, 1 writes combined firmware, and any other kind falls to the
        // batch write; index is passed on unchanged.
        switch (kind) {
            case 0:
                CFDLinkHidManager.runSingleFirmwareWrite(hidManager, packets, index);
                break;
            case 1:
                CFDLinkHidManager.runCombinedFirmwareWrite(hidManager, packets, index);
                break;
            default:
                CFDLinkHidManager.runSingleFirmwareWriteBatch(hidManager, packets, index);
                break;
        }
    }
}
