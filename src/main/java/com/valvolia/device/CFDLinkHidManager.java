/*
 * Binds one USB device with a HID or communication-class interface and bridges its traffic to a
 * native link parser. init registers a receiver and scans attached devices. Once permission is
 * held and the interface is claimed, a native node is allocated and its number kept in port, a
 * read loop starts on a single-thread executor, and a send callback is registered with
 * CFDLinkNativeJni. Incoming packets go to listeners and then, by their header bytes, to the
 * native parser or to one of two update parsers. Outgoing packets from native code come back
 * through sendToUsb, which prefixes, splits or batches them before the bulk transfer, and
 * detaching the bound device clears this shared state.
 */
package com.valvolia.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.valvolia.device.bean.ProjectType;
import com.valvolia.device.utils.BOYALink3Update;
import com.valvolia.device.utils.BoYaMagicUpdate;
import com.valvolia.device.utils.CFDLHexUtil;
import com.valvolia.device.utils.FileUtils;
import com.valvolia.device.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton reached through getInstance; its USB state lives in instance fields shared by the
 * caller's thread, the broadcast receiver and the read-loop executor thread.
 */
public class CFDLinkHidManager {

    /**
     * Native node number from addCFDLinkNode, -1 while none exists; a positive value gates native
     * parsing on reads and must equal the port passed to sendToUsb and sendUpdateDataToDevice, and
     * it is volatile because the read thread reads it.
     */
    private volatile int port = -1;


    private static final String TAG = "CFDLinkHidManager";

    private Context mContext;


    /**
     * Copy-on-write, so the read thread can iterate while other threads register or unregister
     * listeners.
     */
    private List<OnHidCFDLinkEventListener> hidCFDLinkEventListeners;


    private HashMap<String, UsbDevice> deviceList;

    DeviceConnectReceiver deviceConnectReceiver;

    private UsbDevice mHidUsbDevice;

    /**
     * Chosen in initUsbData as the last IN and the last OUT endpoint of the selected interface.
     */
    private UsbEndpoint usbEpIn, usbEpOut;

    private UsbDeviceConnection mDeviceConnection;

    private UsbInterface mInterface;

    /**
     * Runs readUsbLoop; being single-threaded, a newly started loop waits until a running one
     * returns.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * True until the first handshake packet of an attachment (first byte 0x55 or 0x03) fires
     * onCFHidConnected once; the detach handler sets it back.
     */
    private boolean getInsertDeviceInfo = true;

    private UsbManager manager;

    /**
     * Static and overwritten by init, so the IntentFilter, the PendingIntent and the receiver's
     * check all use the last action given.
     */
    private static String ACTION_USB_PERMISSION = "com.valvolia.device.USB_PERMISSION";

    /**
     * Set when a header-03 device sends 0x03-led packets, or when sendToUsb sees a matching
     * handshake for the default project type; while it is set, outgoing packets get a 0x03 prefix
     * or, when marked as update data, are batched.
     */
    private boolean isBlinkMixOrGLink;

    /**
     * Read-loop condition: readFromUsb sets it before starting, and closeReadFromUsb and the
     * detach handler clear it, so the loop ends after its current wait.
     */
    volatile boolean hasInterrupt = true;

    /**
     * sendToUsb refuses to transmit while this is false; handshake reads or outgoing handshake
     * packets set it, and detach clears it.
     */
    boolean hasConnect = false;

    private ProjectType mProjectType = ProjectType.SARAMONIC;

    private int vendorId, productId;

    /**
     * Last packet prepared by sendToUsb, with a 0x03 prefix when the header-03 framing is on.
     */
    private byte[] sendBytes;


    /**
     * One instance, so the same reference can be both added to and removed from CFDLinkNativeJni.
     */
    private final CFDLinkNativeJni.SendAppDataToMcu sendAppDataListener = this::sendToUsb;

    /**
     * Keeps sendAppDataListener from being registered twice; the detach handler resets it.
     */
    private boolean isAddHIDEvent = false;


    /**
     * Limits the permission prompt to one per attachment; only the detach of the bound device
     * resets it, so a denied request is not asked again while the device stays plugged in.
     */
    private boolean isRequestPermission = false;

    /**
     * the singleton instance
     */
    public static class CFDLinkHidManagerHolder {
        /**
         * Lazy holder: the JVM builds INSTANCE on the first call to getInstance.
         */
        private static final CFDLinkHidManager INSTANCE = new CFDLinkHidManager();

        private CFDLinkHidManagerHolder() {
        }
    }

    private CFDLinkHidManager() {
        hidCFDLinkEventListeners = new CopyOnWriteArrayList<>();
    }

    public static CFDLinkHidManager getInstance() {
        return CFDLinkHidManagerHolder.INSTANCE;
    }

    /**
     * Native node number, or -1 while no node is allocated.
     */
    public int getMountHidPortNum() {

        return port;
    }

    /**
     * True for any device whose vendor ID is 0x2E88 or 0x2F05, whatever its product ID.
     */
    public boolean isBelongToBoYaCentralHid(UsbDevice device) {
        if (device.getVendorId() == 0x2F05 && device.getProductId() == 0x1394) {
            return true;
        } else if (device.getVendorId() == 0x2E88 || device.getVendorId() == 0x2F05) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the currently bound device, not a given one, and is false when none is bound; for such
     * devices readUsbLoop strips the leading 0x03 of each packet.
     */
    public boolean isBelongToHeader03Hid() {
        if ((mHidUsbDevice != null && mHidUsbDevice.getVendorId() == 0x2F05 && mHidUsbDevice.getProductId() == 0xFFFF)
                || (mHidUsbDevice != null && mHidUsbDevice.getVendorId() == 0x2F05 && mHidUsbDevice.getProductId() == 0x0008)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * mContext is set only by init, which also registers the receiver; the connection, read loop
     * and native node are not touched here.
     */
    public void onDestroy() {
        if (mContext != null) {
            mContext.unregisterReceiver(deviceConnectReceiver);
        }
        hidCFDLinkEventListeners.clear();

    }

    /**
     * Registers the native send callback at most once until a detach resets isAddHIDEvent;
     * sendHeartBeatToMCU calls it after allocating a node.
     */
    public void reConnectedSendUsbListener() {
        if (!isAddHIDEvent) {
            isAddHIDEvent = true;
            CFDLinkNativeJni.addSendDataEvent(sendAppDataListener);

        }


    }

    /**
     * Rescans only when no open connection is held, per the first check in initUsbData.
     */
    public void reInitUsbData() {
        initUsbData();
    }

    /**
     * isAddHIDEvent stays set, so reConnectedSendUsbListener will not add the callback again until
     * a detach.
     */
    public void removeSendDataListener() {

        CFDLinkNativeJni.removeSendDataEvent(sendAppDataListener);
    }

    /**
     * Writes bytes unchanged in one transfer with timeout 0, without sendToUsb's port check,
     * handshake gate or 0x03 prefix; bytes must be non-null, and nothing happens without a device
     * or connection.
     */
    public void sendDataToUsb(byte[] bytes) {
        if (mHidUsbDevice == null) {
            return;
        }
        if (mDeviceConnection == null) {
            return;
        }
        mDeviceConnection.bulkTransfer(usbEpOut, bytes, bytes.length, 0);
    }


    public void init(Context context, ProjectType projectType) {
        init(context, ACTION_USB_PERMISSION, projectType);
    }

    /**
     * Must run before the other calls, since initUsbData needs mContext; each call registers a new
     * receiver.
     */
    public void init(Context context, String action, ProjectType projectType) {
        mContext = context;

        mProjectType = projectType;

        ACTION_USB_PERMISSION = action;

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        deviceConnectReceiver = new DeviceConnectReceiver();

        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From UPSIDE_DOWN_CAKE on, registerReceiver needs an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mContext.registerReceiver(deviceConnectReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(deviceConnectReceiver, filter);
        }
        initUsbData();

    }

    /**
     * Picks, opens and claims the device; init, the receiver and reInitUsbData call it.
     */
    private void initUsbData() {
        // A bound device whose connection is open is kept; it is released on its own detach.
        if (mHidUsbDevice != null && mDeviceConnection != null) {
            return;
        }
        reTryClaimInterface = 0;
        manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        deviceList = manager.getDeviceList();
        if (deviceList == null || deviceList.size() == 0) {
            return;
        }
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice device;
        while (iterator.hasNext()) {
            device = iterator.next();
            LogUtil.e(TAG, "initUsbData: VendorId= " + device.getVendorId() + " ProductId= " + device.getProductId());
            // Default project type: the first device with either vendor ID wins; product 0x1394
            // ends the scan with nothing bound, and product 0x0009 is handed to B3pHidManager
            // instead, which also ends the scan.
            if (mProjectType == ProjectType.SARAMONIC) {
                if (device.getVendorId() == 0x2E88 || device.getVendorId() == 0x2F05) {
                    if (device.getVendorId() == 0x2F05 && device.getProductId() == 0x1394) {
                        LogUtil.e(TAG, "Shield BoYaCentral APP boyalink..............");
                        return;
                    } else if (device.getVendorId() == 0x2F05 && device.getProductId() == 0x0009) {
                        B3pHidManager.INSTANCE.init(mContext, device);
                        return;
                    }
                    LogUtil.e(TAG, "mHidUsbDevice init");
                    mHidUsbDevice = device;
                    break;
                }
            } else if (mProjectType == ProjectType.BOYA_CENTRAL) {

                if (device.getVendorId() == 0x2E88 || device.getVendorId() == 0x2F05) {
                    if (device.getVendorId() == 0x2F05 && device.getProductId() == 0x1394) {
                        LogUtil.e(TAG, "Shield BoYaCentral APP boyalink..............");
                        return;
                    }
                    mHidUsbDevice = device;
                    break;
                }

            }
        }
        if (mHidUsbDevice == null) {
            return;
        }
        UsbInterface usbInterface;
        mInterface = null;
        // The first interface of class COMM or HID is used, and later ones are ignored.
        for (int i = 0; i < mHidUsbDevice.getInterfaceCount(); i++) {
            usbInterface = mHidUsbDevice.getInterface(i);
            int interfaceClass = usbInterface.getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_COMM || interfaceClass == UsbConstants.USB_CLASS_HID) {
                mInterface = usbInterface;
                break;
            }
        }
        // With fewer than two endpoints the device stays bound but is not opened, so no read loop
        // or node starts.
        if (mInterface == null || mInterface.getEndpointCount() < 2) {
            return;
        }
        // When several endpoints share a direction, the last one wins.
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint usbEndpoint = mInterface.getEndpoint(i);
            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                usbEpIn = usbEndpoint;
            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                usbEpOut = usbEndpoint;
            }
        }
        if (mInterface != null) {
            // With permission the device opens at once; without it a request is sent, and the
            // ACTION_USB_PERMISSION broadcast brings control back here through the receiver.
            if (manager.hasPermission(mHidUsbDevice)) {
                mDeviceConnection = manager.openDevice(mHidUsbDevice);
                if (mDeviceConnection == null) {
                    LogUtil.e(TAG, "initUsbData: mDeviceConnection is null--------->");
                    return;
                }
                // Reset before and after the claim, so each claim sequence starts its retry count
                // from zero.
                reTryClaimInterface = 0;
                claimInterface();
                reTryClaimInterface = 0;
            } else {
                if (!isRequestPermission) {

                    // Current platform levels require a PendingIntent to state whether it is
                    // mutable.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

                    manager.requestPermission(mHidUsbDevice, mPermissionIntent);

                    isRequestPermission = true;

                }
            }
        }
    }


    /**
     * Claims with force=true, which lets the platform detach a kernel driver from the interface;
     * on success sendHeartBeatToMCU starts the node, the reading and the send path.
     */
    private void claimInterface() {

        if (mDeviceConnection.claimInterface(mInterface, true)) {

            if (mHidUsbDevice != null) {
                LogUtil.e(TAG, "initUsbData: mHidUsbDevice.getVendorId= " + mHidUsbDevice.getVendorId() + " mHidUsbDevice.getProductId= " + mHidUsbDevice.getProductId());
            }
            sendHeartBeatToMCU();
        } else {
            LogUtil.e(TAG, "initUsbData:claimInterface is not true");
            // Retries immediately and recursively: the first attempt plus up to 121 more, with no
            // delay. After that the connection is closed and dropped.
            if (reTryClaimInterface <= 120) {
                reTryClaimInterface++;
                claimInterface();
            } else {
                mDeviceConnection.close();
                mDeviceConnection = null;
            }
        }
    }

    private int reTryClaimInterface = 0;

    private void closeReadFromUsb() {
        hasInterrupt = false;
    }


    /**
     * Runs on executorService. Each pass queues one asynchronous read of up to maxPacketSize bytes
     * and blocks in requestWait. newBuffer is then the whole backing array, maxPacketSize bytes
     * long, whatever number of bytes arrived.
     */
    private void readUsbLoop() {

        UsbRequest usbRequest;
        byte[] newBuffer = null;
        // Allocated once and reused on every pass.
        ByteBuffer receiveBuffer = ByteBuffer.allocate(usbEpIn.getMaxPacketSize());
        usbRequest = new UsbRequest();
        while (hasInterrupt) {
            // Detach closes and clears the connection, so each pass reads the field once.
            UsbDeviceConnection connection = mDeviceConnection;
            if (connection == null) {
                return;
            }
            usbRequest.initialize(connection, usbEpIn);
            receiveBuffer.clear();
            usbRequest.queue(receiveBuffer, usbEpIn.getMaxPacketSize());
            // requestWait returns whichever request completed; only a match with this request is
            // processed, and other passes just close and requeue.
            if (connection.requestWait() == usbRequest) {
                newBuffer = receiveBuffer.array();
                LogUtil.i(TAG, "收到数据---> " + CFDLHexUtil.formatHexString(newBuffer, true));
                // Reports status -1 with null to every listener and ends the loop.
                if (newBuffer.length == 0) {

                    for (OnHidCFDLinkEventListener eventListener : hidCFDLinkEventListeners) {

                        eventListener.onReadCallback(-1, null);

                    }
                    usbRequest.close();
                    return;
                }
                // Listeners see the raw buffer, header included, before routing; the next read
                // reuses this array, so a listener that keeps it must copy it.
                for (OnHidCFDLinkEventListener eventListener : hidCFDLinkEventListeners) {

                    eventListener.onReadCallback(0, newBuffer);
                }


                // A leading 0x55 counts as the device's handshake.
                if (newBuffer[0] == 0x55) {
                    hasConnect = true;
                    if (getInsertDeviceInfo) {
                        getInsertDeviceInfo = false;
                        if (hidCFDLinkEventListeners != null) {
                            for (OnHidCFDLinkEventListener eventListener : hidCFDLinkEventListeners) {
                                eventListener.onCFHidConnected();
                            }
                        }
                    }
                }
                // packet handed to the native parser; header byte 0x03 is stripped for header-03 devices
                byte[] temp = newBuffer;
                if (newBuffer.length > 0) {
                    // A leading 0x03 also counts as the handshake, whether or not the header byte
                    // is stripped.
                    if (newBuffer[0] == 0x03) {
                        if (isBelongToHeader03Hid()) {
                            isBlinkMixOrGLink = true;
                            // Example: a 64-byte buffer led by 0x03 becomes a 63-byte temp that
                            // starts at its second byte.
                            temp = new byte[newBuffer.length - 1];
                            System.arraycopy(newBuffer, 1, temp, 0, newBuffer.length - 1);
                        } else {
                            isBlinkMixOrGLink = false;
                        }
                        hasConnect = true;
                        if (getInsertDeviceInfo) {
                            getInsertDeviceInfo = false;
                            if (hidCFDLinkEventListeners != null) {
                                for (OnHidCFDLinkEventListener eventListener : hidCFDLinkEventListeners) {
                                    eventListener.onCFHidConnected();
                                }
                            }
                        }
                    }
                }
                LogUtil.i(TAG, "temp------> " + CFDLHexUtil.formatHexString(temp, true));
                // Frames with bytes 14 to 17 equal to 06 80 AA 55 carry a little-endian length in
                // bytes 21 and 22, and end = 23 + length. Example: bytes 21 and 22 are 0x20 and
                // 0x00, so length is 32 and end is 55, and bytes 16 to 54 (39 bytes, from the AA
                // 55 marker) go to BOYALink3Update. Such frames never reach the native parser.
                if (newBuffer.length > 22 && newBuffer[0] == 0x55 && newBuffer[14] == 6 && (newBuffer[15] & 0xff) == 0x80 && (newBuffer[16] & 0xff) == 0xAA && (newBuffer[17] & 0xff) == 0x55) {

                    int end = 23 + (newBuffer[21] & 0xff | (newBuffer[22] & 0xff) << 8);
                    if (end <= newBuffer.length) {

                        byte[] data = Arrays.copyOfRange(newBuffer, 16, end);

                        BOYALink3Update.INSTANCE.parseData(data);
                    } else {
                        LogUtil.e(TAG, "readUsbLoop: frame length exceeds packet size, len= " + end);
                    }

                } else if (newBuffer[0] == 0x03) {

                    // A 0x03-led packet whose second byte is 0x92 or 0x94 goes whole, header
                    // included, to BoYaMagicUpdate; other 0x03 packets go to the native parser as
                    // temp.
                    if (newBuffer.length > 1 && ((newBuffer[1] & 0xff) == 0x92 || (newBuffer[1] & 0xff) == 0x94)) {

                        BoYaMagicUpdate.INSTANCE.parseData(newBuffer);

                    } else if (port > 0 && temp.length > 0) {

                        CFDLinkNativeJni.parseCFDLinkPacket(temp, port);
                    }
                } else if (port > 0 && temp.length > 0) {

                    // Remaining packets go to the native parser unchanged, but only once a node
                    // exists.
                    CFDLinkNativeJni.parseCFDLinkPacket(temp, port);
                }
            }
            // Each pass initializes the request anew, so it is closed before the next one.
            usbRequest.close();
        }
    }


    /**
     * Sends chunks two per 128-byte transfer, each in a 64-byte slot led by 0x03, so each chunk
     * must fit in 63 bytes. A last chunk without a partner goes alone in 64 bytes, and a failed
     * transfer repeats the same step.
     */
    private void writeCombinedFirmwareLoop(byte[][] sources, int port) {

        int tryCount = 0;

        int step = 0;

        while (step < sources.length) {
            try {
                if (tryCount <= 10) {
                    byte[] temp;

                    if (step + 1 < sources.length) {

                        temp = new byte[128];

                        temp[0] = 3;

                        System.arraycopy(sources[step], 0, temp, 1, sources[step].length);

                        temp[64] = 3;

                        System.arraycopy(sources[step + 1], 0, temp, 64 + 1, sources[step + 1].length);
                    } else {

                        temp = new byte[64];

                        temp[0] = 3;

                        System.arraycopy(sources[step], 0, temp, 1, sources[step].length);
                    }

                    int len = sendUpdateDataToDevice(temp, port);

                    LogUtil.e(TAG, "writeUpdateFirmwareToCombine step =" + step);

                    if (len >= 0) {

                        tryCount = 0;

                        // Example with 3 chunks: step 0 sends chunks 0 and 1, and since 2 < 3 the
                        // step becomes 2. Step 2 sends chunk 2 alone, and since 4 is not < 3 the
                        // step becomes 3, which ends the loop.
                        if (step + 2 < sources.length) {

                            step = step + 2;

                        } else {

                            step = step + 1;
                        }
                    } else {

                        // tryCount counts consecutive failures; the check allows attempts at
                        // counts 0 to 10, so 11 failures in a row end the loop.
                        tryCount++;
                    }

                } else {

                    LogUtil.e(TAG, "tryCount > 10 失败");
                    break;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Same retry rule as writeCombinedFirmwareLoop, but one 0x03-led chunk per 64-byte transfer.
     */
    private void writeSingleFirmwareLoop(byte[][] sources, int port) {

        int tryCount = 0;

        int step = 0;

        while (step < sources.length) {
            try {
                if (tryCount <= 10) {

                    byte[] temp = new byte[64];

                    temp[0] = 3;

                    System.arraycopy(sources[step], 0, temp, 1, sources[step].length);

                    int len = sendUpdateDataToDevice(temp, port);

                    LogUtil.e(TAG, "writeUpdateFirmwareToSingle step =" + step);

                    if (len >= 0) {

                        tryCount = 0;

                        step++;

                    } else {

                        tryCount++;

                    }

                } else {

                    LogUtil.e(TAG, "tryCount > 10 失败");
                    break;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Packs every chunk into one buffer of sources.length × 64 bytes, each slot led by 0x03, and
     * sends it in a single transfer; for example, 3 chunks make 192 bytes. It tries up to 11
     * times, and success leaves the loop by setting tryCount to 11.
     */
    private void writeSingleFirmwareBatchLoop(byte[][] sources, int port) {

        int tryCount = 0;

        while (tryCount <= 10) {

            try {

                byte[] temp = new byte[sources.length * 64];

                for (int step = 0; step < sources.length; step++) {

                    byte[] slot = new byte[64];

                    slot[0] = 3;

                    System.arraycopy(sources[step], 0, slot, 1, sources[step].length);

                    System.arraycopy(slot, 0, temp, step * 64, slot.length);
                }

                int len = sendUpdateDataToDevice(temp, port);

                LogUtil.e(TAG, "writeUpdateFirmwareToSingle1 tryCount =" + tryCount);

                if (len >= 0) {

                    tryCount = 11;

                } else {

                    tryCount++;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Sets hasInterrupt before queuing, so a loop started after an earlier stop does not exit at
     * once.
     */
    private void readFromUsb() {

        hasInterrupt = true;

        if (mDeviceConnection == null) {
            return;
        }
        executorService.execute(() -> readUsbLoop());

    }

    private boolean sendHeartBeat = true;

    /**
     * Allocates the native node for this connection, marks it as HID-connected in native code,
     * starts reading and registers the send callback. port > 0 means a node already exists, so a
     * repeated claim creates no second one; detach deletes the node and resets port to -1.
     */
    private void sendHeartBeatToMCU() {
        sendHeartBeat = true;
        if (mDeviceConnection == null) return;
        if (mHidUsbDevice == null) return;
        if (port > 0) return;
        port = CFDLinkNativeJni.addCFDLinkNode();
        CFDLinkNativeJni.setHidMFiConnectType(port);
        readFromUsb();
        reConnectedSendUsbListener();
    }


    /**
     * Native code calls this through sendAppDataListener with a node number; packets for another
     * node, or sent with no device, connection or data, are dropped.
     */
    private void sendToUsb(byte[] packet, int port) {

        LogUtil.i(TAG, "packet------> " + CFDLHexUtil.formatHexString(packet, true));
        if (mHidUsbDevice == null) {
            return;
        }

        if (mDeviceConnection == null) {

            return;
        }

        if (packet == null) {

            return;
        }

        if (packet.length == 0) {

            return;
        }
        LogUtil.e(TAG, "sendToUsb: port= " + this.port + " ,portNum= " + port);
        if (this.port != port) {

            return;
        }


        // Default project type: an outgoing packet led by 0x55 with bytes 14 and 15 both zero
        // marks the link connected for products 0x0008, 0xFFFF and 0x003B, and the first two also
        // switch on the 0x03 framing.
        if (mProjectType == ProjectType.SARAMONIC) {
            if (packet.length > 15 && packet[0] == 0x55 && packet[14] == 0x00 && packet[15] == 0x00) {
                if (mHidUsbDevice != null && mHidUsbDevice.getVendorId() == 0x2F05 && (mHidUsbDevice.getProductId() == 0x0008 || mHidUsbDevice.getProductId() == 0xFFFF)) {

                    isBlinkMixOrGLink = true;

                    hasConnect = true;
                }
                if (mHidUsbDevice != null && mHidUsbDevice.getVendorId() == 0x2F05 && mHidUsbDevice.getProductId() == 0x003B) {

                    hasConnect = true;
                }
            }
        }
        // Second project type: the same marker connects products 0x003B and 0x003A, without the
        // framing.
        if (mProjectType == ProjectType.BOYA_CENTRAL) {
            if (packet.length > 15 && packet[0] == 0x55 && packet[14] == 0x00 && packet[15] == 0x00) {
                if (mHidUsbDevice != null && mHidUsbDevice.getVendorId() == 0x2F05 && (mHidUsbDevice.getProductId() == 0x003B || mHidUsbDevice.getProductId() == 0x003A)) {

                    hasConnect = true;
                }
            }
        }
        if (isBlinkMixOrGLink) {
            // Bytes 13 and 14 equal to 00 0B mark update data. It is split by FileUtils.sliceBytes
            // with size 63, so each piece fits a 64-byte slot after the 0x03 byte, and is sent
            // synchronously, skipping the hasConnect check and the write callbacks.
            if (packet.length > 14 && packet[13] == 0x00 && packet[14] == 0x0B) {
                LogUtil.e(TAG, "升级包拆分前= " + packet.length + ";data:" + CFDLHexUtil.formatHexString(packet, true));
                byte[][] data = FileUtils.sliceBytes(packet, 63);
                writeUpdateFirmwareToSingle2(data, port);
                return;
            } else {
                // Example: a 20-byte packet becomes 21 bytes, 0x03 followed by the packet.
                byte[] temp = new byte[packet.length + 1];
                temp[0] = 0x03;
                System.arraycopy(packet, 0, temp, 1, packet.length);
                sendBytes = temp;
            }
        } else {
            sendBytes = packet;
        }
        LogUtil.e(TAG, "sendToUsb-> " + CFDLHexUtil.formatHexString(sendBytes, true));
        if (sendBytes == null) {
            return;
        }
        // Without a handshake, each listener gets onCFConnectedError(-1) and nothing is sent.
        if (!hasConnect) {
            if (hidCFDLinkEventListeners != null) {
                for (OnHidCFDLinkEventListener eventListener : hidCFDLinkEventListeners) {
                    eventListener.onCFConnectedError(-1);
                }
                return;
            }
        }
        // Frames with bytes 14 to 17 equal to 06 80 AA 55 are sent as the original packet, without
        // the 0x03 prefix, in 64-byte pieces and without write callbacks.
        if (packet.length > 17 && packet[0] == 0x55 && packet[14] == 0x06 && (packet[15] & 0xff) == 0x80 && (packet[16] & 0xff) == 0xAA && (packet[17] & 0xff) == 0x55) {
            splitData(packet);
        } else {
            // Other packets go out in one transfer with a 100 ms timeout, and listeners get its
            // result, which is negative on failure.
            int length = mDeviceConnection.bulkTransfer(usbEpOut, sendBytes, sendBytes.length, 100);
            for (OnHidCFDLinkEventListener eventListener : hidCFDLinkEventListeners) {
                eventListener.onWriteCallback(length, sendBytes);
            }


            LogUtil.e(TAG, "sendToUsb-----> send len= " + length);
        }

    }


    /**
     * Needs an open connection. Example: 150 bytes give packetCount = (150 + 63) / 64 = 3, so
     * pieces of 64, 64 and 22 bytes go out at offsets 0, 64 and 128; transfer results are not
     * checked.
     */
    public void splitData(byte[] data) {
        int length = data.length;
        int MAX_USB_ENDPOINT_SIZE = 64;
        int packetCount = (length + MAX_USB_ENDPOINT_SIZE - 1) / MAX_USB_ENDPOINT_SIZE;
        for (int i = 0; i < packetCount; i++) {
            int offset = i * MAX_USB_ENDPOINT_SIZE;
            int packetLength = Math.min(MAX_USB_ENDPOINT_SIZE, data.length - offset);
            mDeviceConnection.bulkTransfer(usbEpOut, data, offset, packetLength, 0);
        }
    }


    /**
     * Returns -3 when the device or connection is missing or the node number differs, and
     * otherwise the bulkTransfer result with a 100 ms timeout; the firmware loops treat any
     * negative value as a failed attempt.
     */
    private int sendUpdateDataToDevice(byte[] packet, int port) {

        if (mHidUsbDevice == null) {

            return -3;
        }

        if (mDeviceConnection == null) {

            return -3;
        }

        LogUtil.e(TAG, "sendUpdateDataToDevice: port= " + this.port + "portNum= " + port);

        if (this.port != port) {

            return -3;
        }


        LogUtil.e(TAG, "sendUpdateDataToDevice-----> " + CFDLHexUtil.formatHexString(packet, true));
        int len = mDeviceConnection.bulkTransfer(usbEpOut, packet, packet.length, 100);

        LogUtil.e(TAG, "sendUpdateDataToDevice-----> send ret= " + len);

        return len;
    }


    /**
     * CopyOnWriteArrayList keeps duplicates, so a listener added twice is called twice, and each
     * remove drops one copy.
     */
    public void registerHidCFDLinkEventListener(OnHidCFDLinkEventListener eventListener) {

        hidCFDLinkEventListeners.add(eventListener);
    }

    public void unRegisterHidListener(OnHidCFDLinkEventListener eventListener) {

        hidCFDLinkEventListeners.remove(eventListener);

    }

    /**
     * Runs the queued firmware loops one after another, apart from the read loop.
     */
    private final ExecutorService updateService = Executors.newSingleThreadExecutor();

    /**
     * Queues the loop and returns at once; a null source array is only logged.
     */
    private void writeUpdateFirmwareToCombine(byte[][] sources, int port) {
        if (sources == null) {
            LogUtil.e(TAG, "writeUpdateFirmwareToCombine null == source.........");
            return;
        }

        updateService.execute(() -> writeCombinedFirmwareLoop(sources, port));

    }

    private void writeUpdateFirmwareToSingle(byte[][] sources, int port) {
        if (sources == null) {
            LogUtil.e(TAG, "writeUpdateFirmwareToSingle null == source.........");
            return;
        }

        updateService.execute(() -> writeSingleFirmwareLoop(sources, port));


    }

    private void writeUpdateFirmwareToSingle1(byte[][] sources, int port) {
        if (sources == null) {
            LogUtil.e(TAG, "writeUpdateFirmwareToSingle1 null == source.........");
            return;
        }

        updateService.execute(() -> writeSingleFirmwareBatchLoop(sources, port));

    }

    /**
     * Unlike the other three, runs once on the calling thread with no retry, using the same
     * packing as writeSingleFirmwareBatchLoop and ignoring the transfer result.
     */
    private void writeUpdateFirmwareToSingle2(byte[][] sources, int port) {
        if (sources == null) {
            LogUtil.e(TAG, "writeUpdateFirmwareToSingle2 null == source.........");
            return;
        }

        try {

            byte[] temp = new byte[sources.length * 64];

            for (int step = 0; step < sources.length; step++) {

                byte[] slot = new byte[64];

                slot[0] = 3;

                System.arraycopy(sources[step], 0, slot, 1, sources[step].length);

                System.arraycopy(slot, 0, temp, step * 64, slot.length);
            }

            sendUpdateDataToDevice(temp, port);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Callbacks run on the thread of the event: reads and connects on the read-loop thread, writes
     * and errors on the thread calling sendToUsb, and disconnects on the receiver's thread.
     */
    public interface OnHidCFDLinkEventListener {

        void onCFHidConnected();

        void onCFDisConnected();

        void onCFConnectedError(int error);

        void onReadCallback(int status, byte[] bytes);

        void onWriteCallback(int length, byte[] bytes);

    }

    /**
     * Handles the permission result and the attach and detach broadcasts that init registers.
     */
    public class DeviceConnectReceiver extends BroadcastReceiver {

        private DeviceConnectReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e(TAG, "onReceive:  intent.getAction():" + intent.getAction());
            // Attach and permission broadcasts both rescan; initUsbData returns early when a
            // connection is already open.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) || intent.getAction().equals(ACTION_USB_PERMISSION)) {
                LogUtil.e(TAG, "onReceive:  usb devices in-----------");
                initUsbData();
            }
            // Only the detach of the bound device clears the read loop, the handshake state, the
            // connection and the native node; listeners then hear onCFDisConnected.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // B3pHidManager is given only vendor 0x2F05 product 0x0009 (see initUsbData).
                if (detached != null && detached.getVendorId() == 0x2F05 && detached.getProductId() == 0x0009) {
                    B3pHidManager.INSTANCE.detached();
                }
                if (mHidUsbDevice != null && mHidUsbDevice.equals(detached)) {
                    sendHeartBeat = false;
                    hasInterrupt = false;
                    getInsertDeviceInfo = true;
                    hasConnect = false;
                    isBlinkMixOrGLink = false;
                    mHidUsbDevice = null;
                    if (mDeviceConnection != null) {
                        mDeviceConnection.releaseInterface(mInterface);
                        mDeviceConnection.close();
                        mDeviceConnection = null;
                    }
                    CFDLinkNativeJni.removeSendDataEvent(sendAppDataListener);
                    isAddHIDEvent = false;
                    CFDLinkNativeJni.disCFDLinkConnect();
                    DeviceManager.INSTANCE.reStoreSubscribeDevice(0);
                    DeviceManager.INSTANCE.setCFDeviceOfflineByPhysicsPort(0);
                    // Allows a fresh permission request on the next attachment.
                    isRequestPermission = false;
                    // The native node is deleted before port is cleared, since delCFDLinkNode
                    // needs its number.
                    if (port > 0) {
                        CFDLinkNativeJni.delCFDLinkNode(port);
                    }

                    port = -1;

                    if (hidCFDLinkEventListeners != null) {
                        for (OnHidCFDLinkEventListener eventListener : hidCFDLinkEventListeners) {
                            eventListener.onCFDisConnected();
                        }
                    }

                }
            }
        }
    }


}
