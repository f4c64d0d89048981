package com.valvolia.device;

import com.selteren.ble2.SoakBle;

public final class McuSendCallback implements CFDLinkNativeJni.SendAppDataToMcu {

    // 0 forwards to a CFDLinkHidManager, anything else to a SoakBle
    public final int itemId;
    public final Object packet;

    /**
     * The target must match the itemId: 0 needs a CFDLinkHidManager, otherwise a SoakBle, or the
     * cast throws on every send.
     */
    public McuSendCallback(Object target, int itemId) {
        this.itemId = itemId;
        this.packet = target;
    }


    @Override
    public final void onSend(byte[] data, int length) {
        switch (itemId) {
            case 0:
                CFDLinkHidManager.forwardToUsb((CFDLinkHidManager) packet, data, length);
                break;
            // Every nonzero id ends up here.
            default:
                SoakBle.writeDataToPort((SoakBle) packet, data, length);
                break;
        }
    }
}
