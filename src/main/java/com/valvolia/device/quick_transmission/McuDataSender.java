package com.valvolia.device.quick_transmission;

import com.valvolia.device.CFDLinkNativeJni;

public final class McuDataSender implements CFDLinkNativeJni.SendAppDataToMcu {
    @Override
    public final void onSend(byte[] data, int port) {
        // Passes every outbound buffer and its port straight to TcpClient.
        TcpClient.send(data, port);
    }
}
