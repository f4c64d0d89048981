package com.valvolia.device;

public final class HidSendTask implements Runnable {

    // selects which manager routine run() calls
    public final int itemId;
    public final CFDLinkHidManager hidManager;
    public final byte[][] packets;
    public final int index;

    public HidSendTask(CFDLinkHidManager hidManager, byte[][] packets, int index, int itemId) {
        this.itemId = itemId;
        this.hidManager = hidManager;
        this.packets = packets;
        this.index = index;
    }


    @Override
    public final void run() {
        // 0 writes a single firmware, 1 writes combined firmware, and any other id falls to the
        // batch write; index is passed on unchanged.
        switch (itemId) {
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
