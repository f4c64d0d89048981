/*
 * Runnable that passes packets to one of two BTwoAddUSBManager write routines. The constructor
 * used fixes which routine runs, because the two constructors differ only in argument order.
 */
package com.valvolia.device;

public final class UsbSendTask implements Runnable {

    // selects which manager routine run() calls, set by the constructor used
    public final int mode;
    public final BTwoAddUSBManager usbManager;
    public final byte[][] packets;

    /**
     * Manager first selects mode 0.
     */
    public UsbSendTask(BTwoAddUSBManager usbManager, byte[][] packets) {
        this.mode = 0;
        this.usbManager = usbManager;
        this.packets = packets;
    }

    /**
     * Packets first selects mode 1.
     */
    public UsbSendTask(byte[][] packets, BTwoAddUSBManager usbManager) {
        this.mode = 1;
        this.packets = packets;
        this.usbManager = usbManager;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BTwoAddUSBManager.runBTwoDeviceWrite(usbManager, packets);
                break;
            // Only mode 1 reaches here, because neither constructor sets any other value.
            default:
                BTwoAddUSBManager.runBlinkMeCombineWrite(usbManager, packets);
                break;
        }
    }
}
