package com.valvolia.device;

import com.selteren.ble2.SoakBle;

public final class McuSendCallback implements CFDLinkNativeJni.SendAppDataToMcu {

    // 0 forwards to a CFDLinkHidManager, anything else to a SoakBle
    public final int kind;
    public final Object target;

    /**
     * The target must match the kind: 0 needs a CFDLinkHidManager, otherwise a SoakBle, or the
     * cast throws on every send.
     */
    public McuSendCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public final void onSend(byte[] data, int length) {
        switch (kind) {
            case 0:
                CFDLinkHidManager.forwardToUsb((CFDLinkHidManager) target, data, length);
                break;
            // Every nonzero kind ends up here.
            default:
                SoakBle.writeDataToPort((SoakBle) target, data, length);
                break;
        }
    }
}
