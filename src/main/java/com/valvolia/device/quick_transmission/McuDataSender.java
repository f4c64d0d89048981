package com.valvolia.device.quick_transmission;

import com.valvolia.device.CFDLinkNativeJni;

public final class McuDataSender implements CFDLinkNativeJni.SendAppDataToMcu {
    @Override
    public final void onSend(byte[] data, int length) {
        // Passes every outbound buffer and its length straight to TcpClient.
        TcpClient.send(data, length);
    }
}
