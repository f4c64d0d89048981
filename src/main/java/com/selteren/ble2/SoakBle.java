/*
 * Keeps one BLE device connected through the BleManager singleton and links it to the native
 * CFDLink layer, which it knows by a port number. Scan and connect events go to every registered
 * SoakBleCallBack. A successful connect finds the write and notify characteristics by UUID,
 * creates a native node and enables notify, and listeners get connectSuccessful only when notify
 * succeeds. Outgoing bytes enter writeData from the native listener or from callers and are
 * written one payload at a time on writeService; notifications go to listeners and, while a node
 * exists, to the native parser. GATT disconnects and the broadcast receiver share one teardown,
 * onDisconnectBleEvent.
 */
package com.selteren.ble2;

import gatt.GattOperator;

import callback.ConnectCallback;
import callback.MtuCallback;
import callback.NotifyCallback;
import callback.ReadCallback;
import callback.RssiCallback;
import callback.WriteCallback;

import exception.BleException;
import exception.BleTextException;

import manager.BleManager;
import manager.BleManagerHolder;

import handler.BleHandler;

import data.BleDevice;
import data.ScanState;

import bluetooth.BleConnection;

import cache.ConnectionMap;

import holder.CodeHolder;

import scan.ScanCallback;

import ble.ScanFilter;
import ble.BleScanner;
import ble.ScanConstants;
import ble.ThreadTask;
import ble.ScanNotifyTask;

import com.valvolia.device.utils.CFDLHexUtil;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valvolia.device.CFDLinkNativeJni;
import com.valvolia.device.DeviceManager;
import com.valvolia.device.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A single instance is reached through getInstance. Its fields are read and written from the
 * calling thread, the write executors, the main looper and whatever threads the BLE and native
 * callbacks run on.
 */
public class SoakBle {
    private static final String TAG = "SoakBle";
    public static final String SOAK_SERVICE_UUID = "d8528400-66f0-40ff-8f3d-bc7a9853e04a";
    /**
     * onConnectSuccess compares these strings with UUID.toString(), which gives lowercase hex, so
     * any UUID added here must be lowercase to match. A characteristic matching either notify UUID
     * becomes the read side, and one matching either write UUID becomes the write side.
     */
    public static final String SOAK_NOTIFY_UUID = "d8528402-66f0-40ff-8f3d-bc7a9853e04a";
    public static final String SOAK_WRITE_UUID = "d8528401-66f0-40ff-8f3d-bc7a9853e04a";
    public static final String TEMP_Q4_WRITE_UUID = "50515253-5455-5657-5859-5a5b5c5d5e5f";//写
    public static final String TEMP_Q4_READ_UUID = "30313233-3435-3637-3839-3a3b3c3d3e3f";//读、notify

    /**
     * onConnectFail retries while reConnectCount < 4 and increments before re-calling
     * connectBle. That gives 4 retries, so 5 attempts in all, before listeners see onConnectFail.
     * The counter is reset on success, on the final failure and on any disconnect event.
     */
    private static final int DEFAULT_CONNECT_RETRY_COUNT = 4;
    private static final int MAX_NOTIFY_RETRY = 3;
    /**
     * It is static, but with one instance it acts as plain shared state. It counts retries across
     * the nested connectBle calls made from onConnectFail, and each of those calls reads it again.
     */
    private static int reConnectCount = 0;
    /**
     * Set by init and cleared by onDestroy. It stops a second init from adding the native listener
     * and registering the receiver twice, and it tells onDestroy whether there is a receiver to
     * unregister.
     */
    private boolean isInitStatus = false;


    /**
     * These three are set in onConnectSuccess and set to null on connect failure and in
     * onDisconnectBleEvent. Most write, read and notify entry points return at once while they are
     * null, so writes made before the characteristics are found are dropped, not queued.
     */
    private BluetoothGattCharacteristic connectWriteCharacteristic;
    private BluetoothGattCharacteristic connectReadCharacteristic;
    private BleDevice connectBleDevice;
    /**
     * Listeners are kept in registration order. registerBleCallBack skips one that is already
     * present by equals, so each listener gets each event once.
     */
    private List<SoakBleCallBack> callBacks = new ArrayList<>();
    private BluetoothStatusReceiver receiver = new BluetoothStatusReceiver();

    /**
     * This is the busy flag of the queued write path. It is volatile because writeNextQueued sets
     * it on writeService, while others, such as the write callbacks, checkWriteStatus and
     * setNeedInterrupt from the caller's thread, clear it.
     */
    private volatile boolean needInterrupt = false;
    /**
     * This is the FIFO of whole payloads for the normal write path. It is drained one item at a
     * time on writeService; the native, caller and BLE threads all reach it, so it is a concurrent
     * queue.
     */
    private final Queue<byte[]> byteQueue = new ConcurrentLinkedQueue<>();
    /**
     * It has a single thread, so two drains, one scheduled by writeData and one by a final-chunk
     * success, never run at once, and the flag check, the poll and the flag set of one drain do
     * not interleave with another.
     */
    private final ScheduledExecutorService writeService = Executors.newSingleThreadScheduledExecutor();
    private boolean isNeedReWrite = false;//超时重新传输
    byte[][] copyWriteData = null;
    ExecutorService writeServiceCheck = Executors.newSingleThreadExecutor();
    /**
     * tryTime and isSendStatus form the watchdog window for checkWriteStatus. tryTime marks when
     * the send began, and if isSendStatus is still true 100 ms after it, the queued path's busy
     * flag is cleared.
     */
    long tryTime = System.currentTimeMillis();
    boolean isSendStatus = false;


    /**
     * The firmware path mirrors the queued path with its own busy flag, list, executors and
     * watchdog fields, so firmware chunks and normal payloads keep separate state. Of the setters,
     * only setNeedInterrupt touches both busy flags.
     */
    private volatile boolean needInterruptFirmware = false;
    /**
     * Holds whole payloads for the firmware path. writeFirmwareQueued checks the size and then
     * polls one at a time on writeServiceFirmware.
     */
    private LinkedList<byte[]> byteQueueFirmware = new LinkedList<>();
    ExecutorService writeServiceFirmware = Executors.newSingleThreadExecutor();
    private boolean isNeedReWriteFirmware = false;//超时重新传输
    /**
     * Holds the current firmware payload cut into splitWriteNum-byte slices, kept so that a chunk
     * can be sent again from it.
     */
    byte[][] copyWriteDataFirmware = null;
    ExecutorService writeServiceCheckFirmware = Executors.newSingleThreadExecutor();
    long tryTimeFirmware = System.currentTimeMillis();
    boolean isSendStatusFirmware = false;
    /**
     * A write success sets it to current - 1, the zero-based index of the chunk just acknowledged;
     * after chunk 2 of 5 succeeds it is 1. It is reset to 0 on failure or when the watchdog
     * expires.
     */
    int alWriteDataIndex;
    int alWriteDataIndexFirmware;


    /**
     * Held in a field because each evaluation of this::writeData makes a new object.
     * addSendDataEvent in init and removeSendDataEvent in onDestroy must get the same instance for
     * the removal to match.
     */
    private final CFDLinkNativeJni.SendAppDataToMcu sendDataListener = this::writeData;
    /**
     * getInsertDeviceInfo starts true, so the first notification whose first byte is 0x55 fires
     * onCFHidConnected once and sets isCFDevice. onDisconnectBleEvent then reports
     * onCFDisConnected only when isCFDevice is set.
     */
    private boolean getInsertDeviceInfo = true;
    private boolean isCFDevice = false;


    /**
     * The native node number, or -1 when there is none; the code treats only values above 0 as a
     * live node. It is volatile because the native send path reads it while the connect and
     * disconnect handlers replace it.
     */
    private volatile int port = -1;

    /**
     * Counts failed notify attempts since the last notify success, and limits the delayed retries
     * in notifyBle.
     */
    private int onNotifyFailureRetryCount = 0;
    /**
     * While true, notifications are kept from the native parser, and only 3-byte packets go on, to
     * BlinkMeUpdateUtils.recBlinkMeAck. Connect success and disconnect set it back to false.
     */
    private boolean isNeedInterruptCFDLinkDataRec = false;//是否需要锁住不能解析U3数据
    /**
     * Set when a notification starts with 0x55 and cleared in onDisconnectBleEvent.
     */
    boolean hasConnect = false;

    /**
     * The instance is built when this holder class is first initialized, which the JVM does once
     * under its own lock, so getInstance needs no locking.
     */
    public static class SoakBleHolder {
        private static SoakBle INSTANCE = new SoakBle();

        private SoakBleHolder() {

        }
    }

    private SoakBle() {

    }

    public static SoakBle getInstance() {
        return SoakBleHolder.INSTANCE;
    }

    /**
     * Calls made after the first one and before onDestroy are ignored.
     */
    public void init(Application application) {
        if (!isInitStatus) {
            isInitStatus = true;
            BleManager bleManager = BleManagerHolder.INSTANCE;
            bleManager.initManager(application);
            // The default chunk size in bytes. setSplitWriteNum can change it, and
            // sliceBleWriteBytes cuts firmware payloads with it.
            bleManager.splitWriteNum = 128;
            // From here on, the native layer can push outgoing bytes into writeData(byte[], int).
            CFDLinkNativeJni.addSendDataEvent(sendDataListener);

            IntentFilter filter = new IntentFilter();
            // The highest priority puts this receiver among the first to get ordered broadcasts
            // that match the filter. The three actions feed BluetoothStatusReceiver.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            // From API 34 the flags overload is called with RECEIVER_EXPORTED; earlier levels use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= 34) {
                application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                application.registerReceiver(receiver, filter);
            }
        }
    }

    public void registerBleCallBack(SoakBleCallBack callBack) {
        if (!callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    public void unRegisterBleCallBack(SoakBleCallBack callBack) {
        callBacks.remove(callBack);
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        // If the adapter is off, this asks it to turn on. enable() returns before the adapter is
        // on, so the check further down can still find it off and report onScanStarted(false); a
        // later call can then scan.
        BleManager bleManager = BleManagerHolder.INSTANCE;
        if (!bleManager.isBluetoothEnabled()) {
            BluetoothAdapter bluetoothAdapter = bleManager.bluetoothAdapter;
            if (bluetoothAdapter != null) bluetoothAdapter.enable();
        }

        // Each scan event is passed to each listener. onLeScan drops the device and calls the
        // listener's no-argument onLeScan.
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onScanStarted(success);
                }

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onScanFinished(scanResultList);
                }

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.scanningBle(bleDevice);
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onLeScan();
                }
            }
        };

        if (!bleManager.isBluetoothEnabled()) {
            LogUtil.w("FastBle", "Bluetooth not enable!");
            scanCallback.onScanStarted(false);
        } else {
            // Only the filter's single serviceUuid is used, and only to build a name prefix. The
            // platform scan below is started with no UUID filter.
            UUID[] serviceUuids = new UUID[]{bleManager.scanFilter.serviceUuid};

            CodeHolder sentinel = ScanConstants.SENTINEL;
            // The sentinel's lock makes the idle check and the state change a single step, so two
            // callers cannot both start a scan. A caller that finds a scan already running gets
            // onScanStarted(false).
            synchronized (sentinel) {
                if (sentinel.first != ScanState.STATE_IDLE) {
                    Log.w("FastBle", "scan action already exists, complete the previous scan action first");
                    scanCallback.onScanStarted(false);
                } else {
                    // the first segment of the service uuid is used as the name prefix
                    String namePrefix = "";
                    // For a UUID such as 12345678-aaaa-bbbb-cccc-1234567890ab, split gives five
                    // parts and the prefix is 12345678. A null filter UUID leaves the prefix
                    // empty.
                    for (UUID serviceUuid : serviceUuids) {
                        if (serviceUuid == null || TextUtils.isEmpty(serviceUuid.toString())) continue;
                        String[] uuid_s = serviceUuid.toString().split("-");
                        if (uuid_s.length == 5) {
                            namePrefix = uuid_s[0];
                        }
                    }

                    // The scanner object lives in the sentinel and is reused. Each scan gives it
                    // fresh settings, a new HandlerThread and a BleHandler on that thread's
                    // looper.
                    BleScanner scanner = (BleScanner) sentinel.second;
                    scanner.namePrefix = namePrefix;
                    // Scans run for 10000 ms unless they are stopped earlier.
                    scanner.scanTimeout = 10000L;
                    scanner.scanCallback = scanCallback;
                    scanner.handlerThread = new HandlerThread(BleScanner.class.getSimpleName());
                    scanner.handlerThread.start();
                    scanner.handler = new BleHandler(scanner.handlerThread.getLooper(), scanner);
                    scanner.handling = true;
                    // A null UUID array makes the platform report every advertising device to the
                    // scanner, which serves as the LeScanCallback. The boolean result decides
                    // whether the sentinel moves to scanning or stays idle.
                    boolean startLeScan = BleManagerHolder.INSTANCE.bluetoothAdapter
                            .startLeScan(null, scanner);
                    sentinel.first = startLeScan ? ScanState.STATE_SCANNING : ScanState.STATE_IDLE;

                    // Devices and posted work left from an earlier scan are removed before new
                    // messages are posted, so that scan's delayed tasks cannot run during this
                    // one.
                    scanner.deviceList.clear();
                    scanner.mainHandler.removeCallbacksAndMessages(null);
                    scanner.handler.removeCallbacksAndMessages(null);
                    Handler mainHandler = scanner.mainHandler;
                    if (startLeScan) {
                        long scanTimeOut = scanner.scanTimeout;
                        // ThreadTask(0) is posted to run once the timeout has passed; with a
                        // timeout of 0 or less nothing is posted.
                        if (scanTimeOut > 0L) {
                            mainHandler.postDelayed(new ThreadTask(0), scanTimeOut);
                        }
                    }
                    // Posted whether or not startLeScan succeeded, so ScanNotifyTask always
                    // receives the start result on the main handler.
                    mainHandler.post(new ScanNotifyTask(scanner, startLeScan, 0));
                }
            }

        }
    }

    /**
     * Only enables the adapter if it is off. Both branches then report onScanStarted(false) to
     * each listener, and no scan starts.
     */
    public void startScanArr() {
        BleManager bleManager = BleManagerHolder.INSTANCE;
        if (!bleManager.isBluetoothEnabled()) {
            BluetoothAdapter bluetoothAdapter = bleManager.bluetoothAdapter;
            if (bluetoothAdapter != null) bluetoothAdapter.enable();
        }

        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onScanStarted(success);
                }

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onScanFinished(scanResultList);
                }

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.scanningBle(bleDevice);
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onLeScan();
                }
            }
        };

        if (!bleManager.isBluetoothEnabled()) {
            LogUtil.w("FastBle", "Bluetooth not enable!");
            scanCallback.onScanStarted(false);
        } else {
            LogUtil.w("FastBle", "serviceUuidArr == null");
            scanCallback.onScanStarted(false);
        }
    }

    /**
     * Stopping is left to the sentinel, which holds the scanner.
     */
    public void cancelScanning() {
        CodeHolder sentinel = ScanConstants.SENTINEL;
        sentinel.stopScan();
    }

    public void disConnectBle() {
        disConnectBle(null);
    }

    /**
     * 断开链接时使用
     */
    public void disConnectBle(BleDevice bleDevice) {
        // Every connection in the manager is disconnected, and the native node, if there is one,
        // is deleted. port goes to -1, so writeData drops native sends for the old port.
        BleManagerHolder.INSTANCE.disconnectAll();
        if (port > 0) {
            CFDLinkNativeJni.delCFDLinkNode(port);
        }
        port = -1;
    }

    /**
     * 供CFDlink调用写数据
     */
    private synchronized void writeData(byte[] deviceData, int portNum) {
        // The native layer calls this through sendDataListener. Data for any port other than the
        // current node is ignored, and after a disconnect port is -1, so nothing from the native
        // side is queued until the next node exists.
        LogUtil.e(TAG, "writeData: ----> port portNum= " + portNum + "Port = " + this.port);
        //当前发送数据指定接口不是等于需要发送的接口
        if (portNum != port) return;
        writeData(deviceData);
    }

    /**
     * 写数据
     */
    public void writeData(byte[] deviceData) {
        LogUtil.e(TAG, "add bleWrite -------->Queue writeData data = " + CFDLHexUtil.formatHexString(deviceData, true));
        // Data is dropped, not kept, while no device or write characteristic is known. Otherwise
        // it is queued and a drain is scheduled. If a payload is in flight the drain does nothing,
        // and the new data waits for that payload's final-chunk success.
        if (connectBleDevice == null || connectWriteCharacteristic == null) return;
        byteQueue.add(deviceData);
        bleWrite();
    }

    /**
     * Writes straight to the characteristic, skipping byteQueue and the needInterrupt flag, so it
     * can overlap a queued write. Each reported chunk goes to the listeners' onWriteSuccess, and a
     * failure goes to onWriteFailure.
     */
    public void writeDataNotCache(byte[] deviceData) {
        if (connectBleDevice == null) return;
        // Each link from the characteristic to the service UUID is checked, so the toString calls
        // below never meet a null.
        if (connectWriteCharacteristic == null || connectWriteCharacteristic.getUuid() == null ||
                connectWriteCharacteristic.getService() == null || connectWriteCharacteristic.getService().getUuid() == null ||
                TextUtils.isEmpty(connectWriteCharacteristic.getUuid().toString()) ||
                TextUtils.isEmpty(connectWriteCharacteristic.getService().getUuid().toString())) {
            return;
        }
        BleManager bleManager = BleManagerHolder.INSTANCE;
        bleManager.writeCharacteristic(connectBleDevice, connectWriteCharacteristic.getService().getUuid().toString(),
                connectWriteCharacteristic.getUuid().toString(), deviceData, new WriteCallback() {
                    @Override
                    public void onWriteFailure(BleException exception) {
                        for (SoakBleCallBack callBack : callBacks) {
                            callBack.onWriteFailure();
                        }
                        LogUtil.e(TAG, "SoakBle onWriteFailure:------>");
                    }

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        for (SoakBleCallBack callBack : callBacks) {
                            callBack.onWriteSuccess(current, total, justWrite);
                        }
                    }
                });
    }

    /**
     * Works like the other overload and also records the outcome in countPlus.ret: 0 after each
     * chunk success and 1 on failure, so the last callback to run decides the value.
     */
    public void writeDataNotCache(byte[] deviceData,CountPlus countPlus){
        if (connectBleDevice == null) return;
        if (connectWriteCharacteristic == null || connectWriteCharacteristic.getUuid() == null ||
                connectWriteCharacteristic.getService() == null || connectWriteCharacteristic.getService().getUuid() == null ||
                TextUtils.isEmpty(connectWriteCharacteristic.getUuid().toString()) ||
                TextUtils.isEmpty(connectWriteCharacteristic.getService().getUuid().toString())) {
            return;
        }
        BleManager bleManager = BleManagerHolder.INSTANCE;
        bleManager.writeCharacteristic(connectBleDevice, connectWriteCharacteristic.getService().getUuid().toString(),
                connectWriteCharacteristic.getUuid().toString(), deviceData, new WriteCallback() {
                    @Override
                    public void onWriteFailure(BleException exception) {
                        for (SoakBleCallBack callBack : callBacks) {
                            callBack.onWriteFailure();
                        }
                        if (countPlus != null) {
                            countPlus.ret = 1;
                        }

                    }

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        for (SoakBleCallBack callBack : callBacks) {
                            callBack.onWriteSuccess(current, total, justWrite);
                        }
                        if (countPlus != null) {
                            countPlus.ret = 0;
                        }
                    }
                });
    }

    /**
     * Schedules writeNextQueued on writeService and returns at once.
     */
    private void bleWrite() {
        writeService.execute(this::writeNextQueued);
    }

    /**
     * Schedules writeFirmwareQueued on the firmware path's single-thread executor.
     */
    private void bleWriteFirmware() {
        writeServiceFirmware.execute(this::writeFirmwareQueued);
    }

    /**
     * Opens the watchdog window. isSendStatus and tryTime are set before the check is scheduled,
     * so checkWriteStatus sees them when it starts.
     */
    private void writeUpdateSendStatus() {
        isSendStatus = true;
        tryTime = System.currentTimeMillis();
        writeServiceCheck.execute(this::checkWriteStatus);
    }

    /**
     * Does the same for the firmware path, which calls it after each chunk it hands to
     * writeCharacteristic.
     */
    private void writeUpdateSendStatusFirmware() {
        isSendStatusFirmware = true;
        tryTimeFirmware = System.currentTimeMillis();
        writeServiceCheckFirmware.execute(this::checkWriteStatusFirmware);
    }

    /**
     * This sends one queued payload. needInterrupt is the busy flag: set before the write, cleared
     * on its failure or on the success of its last chunk, and while it is set a drain sends
     * nothing. The next is only started from that last success. After a failure, the remaining
     * items stay queued until the next writeData schedules another drain.
     */
    private void writeNextQueued() {
        // Nothing is sent while disconnected or while a payload is in flight; in both cases the
        // item stays queued.
        if (connectBleDevice == null || connectWriteCharacteristic == null || needInterrupt) return;
        byte[] writeBytes = byteQueue.poll();
        if (writeBytes == null) return;
        // Set before the write call, so that any other drain, including one scheduled by a
        // callback, sees the path as busy.
        needInterrupt = true;
        BleManager bleManager = BleManagerHolder.INSTANCE;
        bleManager.writeCharacteristic(connectBleDevice, connectWriteCharacteristic.getService().getUuid().toString(),
                connectWriteCharacteristic.getUuid().toString(), writeBytes, new WriteCallback() {
                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtil.e(TAG, "onWriteFailure -> " + exception);
                        needInterrupt = false;
                        for (SoakBleCallBack callBack : callBacks) {
                            callBack.onWriteFailure();
                        }
                    }

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogUtil.e(TAG, "onWriteSuccess -> " + CFDLHexUtil.formatHexString(justWrite, true));
                        for (SoakBleCallBack callBack : callBacks) {
                            callBack.onWriteSuccess(current, total, justWrite);
                        }
                        // Only the last chunk, where current == total as in 3 of 3, frees the path
                        // and schedules the next drain; earlier chunks only go to listeners.
                        if (current == total) {
                            needInterrupt = false;
                            bleWrite();
                        }
                    }
                });
    }

    /**
     * Never returns while writeServiceFirmware's thread runs. On each pass it checks that a
     * device, a write characteristic and a queued payload exist and that no chunk is in flight,
     * then claims the path with needInterruptFirmware.
     */
    private void writeFirmwareQueued() {
        while (true) {
            if (connectBleDevice != null && connectWriteCharacteristic != null && byteQueueFirmware.size() > 0
                    && !needInterruptFirmware) {
                needInterruptFirmware = true;
                byte[] realWriteByte;
                // A fresh payload is polled and sent whole. Its slices are kept in
                // copyWriteDataFirmware and the index is reset, so a resend can pick a single
                // slice.
                if (!isNeedReWriteFirmware) {
                    realWriteByte = byteQueueFirmware.poll();
                    copyWriteDataFirmware = sliceBleWriteBytes(realWriteByte, BleManagerHolder.INSTANCE.splitWriteNum);
                    alWriteDataIndexFirmware = 0;
                } else {
                    // On a resend the chunk comes from the kept slices. With several slices it is
                    // the one after alWriteDataIndexFirmware, so index 1 gives slice 2; with one
                    // slice it is that slice. With no kept slices nothing is sent on this pass.
                    if (copyWriteDataFirmware != null) {
                        if (copyWriteDataFirmware.length > 1) {
                            realWriteByte = copyWriteDataFirmware[alWriteDataIndexFirmware + 1];
                        } else {
                            realWriteByte = copyWriteDataFirmware[alWriteDataIndexFirmware];
                        }
                    } else {
                        realWriteByte = null;
                    }
                }

                if (realWriteByte != null && connectBleDevice != null && connectWriteCharacteristic != null) {
                    LogUtil.e(TAG, "bleWriteFirmware------------>Queue writeDataFirmware data = " + CFDLHexUtil.formatHexString(realWriteByte, true));

                    if (connectWriteCharacteristic.getUuid() != null && connectWriteCharacteristic.getService() != null
                            && connectWriteCharacteristic.getService().getUuid() != null
                            && !TextUtils.isEmpty(connectWriteCharacteristic.getUuid().toString())
                            && !TextUtils.isEmpty(connectWriteCharacteristic.getService().getUuid().toString())) {
                        // Sleeps 7 ms before each write, so successive firmware writes are at
                        // least that far apart; an interrupt only ends the sleep early.
                        try {
                            Thread.sleep(7);
                        } catch (Exception ignored) {
                        }

                        BleManager bleManager = BleManagerHolder.INSTANCE;
                        bleManager.writeCharacteristic(connectBleDevice, connectWriteCharacteristic.getService().getUuid().toString(),
                                connectWriteCharacteristic.getUuid().toString(), realWriteByte, new WriteCallback() {
                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        LogUtil.e(TAG, "writeDataFirmware: ----> onWriteFailure...........................................");
                                        // A failure clears the watchdog flag, the resend state,
                                        // the index and the busy flag, so the loop goes on to poll
                                        // the next payload; the failed payload is not sent again.
                                        isSendStatusFirmware = false;
                                        isNeedReWriteFirmware = false;
                                        alWriteDataIndexFirmware = 0;
                                        needInterruptFirmware = false;
                                        for (SoakBleCallBack callBack : callBacks) {
                                            callBack.onWriteFailure();
                                        }
                                    }

                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        LogUtil.e(TAG, "writeDataFirmware: ----> onWriteSuccess:justWrite = " + CFDLHexUtil.formatHexString(justWrite, true));
                                        isSendStatusFirmware = false;
                                        // As in the queued path, only the last chunk frees the
                                        // path, while every success stops the watchdog by clearing
                                        // isSendStatusFirmware.
                                        if (current == total) {
                                            needInterruptFirmware = false;
                                        }
                                        alWriteDataIndexFirmware = current - 1;
                                        isNeedReWriteFirmware = false;
                                        for (SoakBleCallBack callBack : callBacks) {
                                            callBack.onWriteSuccess(current, total, justWrite);
                                        }
                                    }
                                });
                        // Starts the 100 ms watchdog after the chunk is handed over. If no
                        // callback clears isSendStatusFirmware by then, checkWriteStatusFirmware
                        // frees the path.
                        writeUpdateSendStatusFirmware();
                    }
                }
            }
        }
    }

    /**
     * Adds the same listener object that init adds, for use after removeSendDataEvent has taken it
     * away.
     */
    public void reConnectedSendDataListener() {
        CFDLinkNativeJni.addSendDataEvent(sendDataListener);
    }

    public void removeSendDataListener() {
        CFDLinkNativeJni.removeSendDataEvent(sendDataListener);
    }

    /**
     * Any earlier connection is dropped first. The new device is then connected through a fresh
     * BleConnection, and its results reach the ConnectCallback below.
     */
    public void connectBle(BleDevice bleDevice) {
        if (connectBleDevice != null) {
            BleManagerHolder.INSTANCE.disconnectAll();
        }
        BleManager bleManager = BleManagerHolder.INSTANCE;
        ConnectCallback connectCallback = new ConnectCallback() {
            @Override
            public void onStartConnect() {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onStartConnect(bleDevice);
                }
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failure clears the characteristics, so writes return early until a later
                // success.
                connectBleDevice = null;
                connectWriteCharacteristic = null;
                connectReadCharacteristic = null;
                if (reConnectCount < DEFAULT_CONNECT_RETRY_COUNT) {
                    // The counter is incremented before the retry, so a retry that fails at once
                    // cannot recurse without end.
                    reConnectCount++;
                    connectBle(bleDevice);
                    LogUtil.e(TAG, "onConnectFail: 连接失败重新连接------- reConnectCount= " + reConnectCount + "异常" + exception.toString());
                } else {
                    for (SoakBleCallBack callBack : callBacks) {
                        callBack.onConnectFail(bleDevice, exception);
                    }
                    reConnectCount = 0;
                }

            }



            @Override
            @SuppressLint("MissingPermission")
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Success resets the retry counter and the queued-path and CFDLink receive flags,
                // so a payload left in flight from the last link does not block this one.
                connectBleDevice = bleDevice;
                reConnectCount = 0;
                isNeedInterruptCFDLinkDataRec = false;
                needInterrupt = false;
                CodeHolder codeHolder = BleManagerHolder.INSTANCE.codeHolder;
                BleConnection connection = null;
                if (codeHolder != null) {
                    connection = codeHolder.getConnection(bleDevice);
                }
                // The gatt comes from the cached connection, not from the gatt argument, and the
                // services are those that connection holds at this moment.
                BluetoothGatt bluetoothGatt = connection != null ? connection.bluetoothGatt : null;
                List<BluetoothGattService> services = bluetoothGatt.getServices();
                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        LogUtil.e(TAG, "onConnectSuccess characteristic: UUID= " + characteristic.getUuid().toString());
                        // When several characteristics match, the last one found wins.
                        if (characteristic.getUuid().toString().equals(SOAK_NOTIFY_UUID)
                                || characteristic.getUuid().toString().equals(TEMP_Q4_READ_UUID)) {
                            connectReadCharacteristic = characteristic;
                        }
                        if (characteristic.getUuid().toString().equals(SOAK_WRITE_UUID)
                                || characteristic.getUuid().toString().equals(TEMP_Q4_WRITE_UUID)) {
                            connectWriteCharacteristic = characteristic;
                            // Requests the high-priority connection interval as soon as a write
                            // characteristic is found. It uses the cached gatt, looked up again by
                            // connectBleDevice, which is already set at this point.
                            getConnectBleGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }

                    }
                }

                // Both sides are needed. A link that lacks either one is reported through
                // onReadWriteCharacteristicsEmpty and disconnected.
                if (connectReadCharacteristic != null && connectWriteCharacteristic != null) {
                    //链接成功后
                    if (port > 0) {
                        CFDLinkNativeJni.delCFDLinkNode(port);
                        port = -1;
                    }
                    // Any old node is deleted before a new one is made, so at most one port is
                    // live; setBleConnectType is then called with the new port.
                    port = CFDLinkNativeJni.addCFDLinkNode();
                    CFDLinkNativeJni.setBleConnectType(port);

                    // Data queued for the old link is dropped before notify is enabled, so the new
                    // link starts with an empty queue.
                    clearBleQueue();
                    notifyBle(bleDevice, connectReadCharacteristic, gatt, status);
                } else {

                    // Listeners hear onReadWriteCharacteristicsEmpty and never get
                    // connectSuccessful, and every connection is disconnected.
                    for (SoakBleCallBack callBack : callBacks) {
                        callBack.onReadWriteCharacteristicsEmpty();
                    }
                    bleManager.disconnectAll();
                }

            }


            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                LogUtil.e(TAG, "onDisConnected: ----------> isActiveDisConnected= " + isActiveDisConnected + " status= "+status);
                // Teardown runs before listeners get the event, so they already see the port,
                // queue and characteristics cleared.
                onDisconnectBleEvent(0);
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onDisConnected(isActiveDisConnected, device, gatt, status);
                }
            }
        };

        // Each early failure below goes through onConnectFail. With Bluetooth off or no device, it
        // retries at once until the counter reaches 4, and only then tells listeners.
        if (!bleManager.isBluetoothEnabled()) {
            LogUtil.w("FastBle", "Bluetooth not enable!");
            connectCallback.onConnectFail(bleDevice, new BleTextException("Bluetooth not enable!"));
            return;
        }

        // This only logs a warning; connecting off the main thread still goes ahead.
        if (Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("FastBle", "Be careful: currentThread is not MainThread!");
        }

        if (bleDevice == null || bleDevice.device == null) {
            connectCallback.onConnectFail(bleDevice, new BleTextException("Not Found Device Exception Occurred!"));
            return;
        }

        BleConnection connection;
        CodeHolder codeHolder = bleManager.codeHolder;
        // Under the holder's lock, the new connection is stored under the device key unless that
        // key already has one.
        synchronized (codeHolder) {
            connection = new BleConnection(bleDevice);
            if (!((HashMap) codeHolder.second).containsKey(connection.bleDevice.getKey())) {
                ((HashMap) codeHolder.second).put(connection.bleDevice.getKey(), connection);
            }

        }

        connection.connect(bleDevice, connectCallback, 0);
    }

    /**
     * Type 1 comes from the broadcast receiver and adds a synthetic onDisConnected(true, null,
     * null, 0) for each listener. Type 0 comes from the GATT callback, which sends the real event
     * afterwards.
     */
    private void onDisconnectBleEvent(int type) {
        LogUtil.e(TAG, "onDisconnectBleEvent: ----------> isActiveDisConnected ---------------->");
        for (SoakBleCallBack callBack : callBacks) {
            if (type == 1) {
                callBack.onDisConnected(true, null, null, 0);
            }
            DeviceManager deviceManager = DeviceManager.INSTANCE;
            deviceManager.setDeviceOfflineTimeOut(0);
            deviceManager.reStoreSubscribeDevice(1);
            if (port > 0) {
                CFDLinkNativeJni.delCFDLinkNode(port);
            }
            port = -1;
            if (isCFDevice) {
                callBack.onCFDisConnected();
            }
        }
        // After the listener loop, the shared link state is reset: the retry counter, the
        // manager's connections, the queued write path and its flags, and the cached device and
        // characteristics.
        reConnectCount = 0;
        BleManagerHolder.INSTANCE.disconnectAll();
        // An update in progress is flagged with setNeedUpdateTerminal(true) when the link goes.
        if (BlinkMeUpdateUtils.getInstance().isStartUpdate()) {
            BlinkMeUpdateUtils.getInstance().setNeedUpdateTerminal(true);
        }
        isNeedInterruptCFDLinkDataRec = false;
        // Queued payloads are thrown away, not kept for the next connection.
        byteQueue.clear();
        isNeedReWrite = false;
        needInterrupt = false;
        hasConnect = false;
        connectBleDevice = null;
        connectWriteCharacteristic = null;
        connectReadCharacteristic = null;
    }

    /**
     * Watches the queued path after writeUpdateSendStatus. It polls every 5 ms while isSendStatus
     * is set, and once 100 ms have passed since tryTime it frees the path and clears isSendStatus,
     * which ends the loop.
     */
    private void checkWriteStatus() {
        try {
            while (isSendStatus) {
                if (System.currentTimeMillis() - tryTime < 100) {
                    Thread.sleep(5);
                } else {
                    needInterrupt = false;
                    alWriteDataIndex = 0;
                    isNeedReWrite = false;
                    isSendStatus = false;
                }
            }
        } catch (Exception e) {
            // Any exception, such as an interrupt during the sleep, frees the path in the same
            // way, so it is not left busy.
            alWriteDataIndex = 0;
            isNeedReWrite = false;
            needInterrupt = false;
            isSendStatus = false;
        }
    }

    /**
     * The firmware counterpart of checkWriteStatus. A write callback that clears
     * isSendStatusFirmware ends the loop without freeing the path. If 100 ms pass first, for a
     * chunk sent at time t with no reply by t + 100 ms, the path is freed and the resend state
     * reset.
     */
    private void checkWriteStatusFirmware() {
        try {
            while (isSendStatusFirmware) {
                if (System.currentTimeMillis() - tryTimeFirmware < 100) {
                    Thread.sleep(5);
                } else {
                    isNeedReWriteFirmware = false;
                    needInterruptFirmware = false;
                    alWriteDataIndexFirmware = 0;
                    isSendStatusFirmware = false;
                }
            }
        } catch (Exception e) {
            isNeedReWriteFirmware = false;
            needInterruptFirmware = false;
            alWriteDataIndexFirmware = 0;
            isSendStatusFirmware = false;
        }
    }


    /**
     * Sets both busy flags at once: true stops both paths from starting a send, and false lets
     * both resume.
     */
    public synchronized void setNeedInterrupt(boolean isNeed) {
        this.needInterrupt = isNeed;
        this.needInterruptFirmware = isNeed;
    }

    public synchronized void setNeedInterruptFirmware(boolean isNeed) {
        this.needInterruptFirmware = isNeed;
    }

    /**
     * Drops every queued payload; a payload already handed to writeCharacteristic still completes.
     */
    public synchronized void clearBleQueue() {
        byteQueue.clear();
    }

    /**
     * 开启notify
     *
     * @param bleDevice                  设备实例
     * @param bluetoothGattCharacteristic 读写的服务
     */
    private void notifyBle(BleDevice bleDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothGatt gatt, int state) {
        // A characteristic that lacks a UUID or service is skipped with no callback, so listeners
        // hear neither success nor failure.
        if (bluetoothGattCharacteristic == null) return;
        if (bluetoothGattCharacteristic.getUuid() == null ||
                bluetoothGattCharacteristic.getService() == null || bluetoothGattCharacteristic.getService().getUuid() == null ||
                TextUtils.isEmpty(bluetoothGattCharacteristic.getUuid().toString()) ||
                TextUtils.isEmpty(bluetoothGattCharacteristic.getService().getUuid().toString())) {
            return;
        }
        BleManager bleManager = BleManagerHolder.INSTANCE;
        String serviceUuid = bluetoothGattCharacteristic.getService().getUuid().toString();
        String characteristicUuid = bluetoothGattCharacteristic.getUuid().toString();


        NotifyCallback notifyCallback = new NotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // Success clears the retry count. Listeners get connectSuccessful only here, so to
                // them the link is ready only once notify is on.
                onNotifyFailureRetryCount = 0;

                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onNotifySuccess();
                    callBack.connectSuccessful(bleDevice, gatt, state);
                }
            }

            @Override
            public void onNotifyFailure(final BleException exception) {
                // Every failure is reported to listeners. Failures 1, 2 and 3 each schedule a
                // retry 300 ms later on the main looper, as MAX_NOTIFY_RETRY is 3, and a fourth
                // failure is only reported.
                onNotifyFailureRetryCount++;
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onNotifyFailure();
                    callBack.onCFConnectedError(-1);
                }
                //尝试重新订阅
                if (onNotifyFailureRetryCount <= MAX_NOTIFY_RETRY && (bleDevice != null) && (connectReadCharacteristic != null)) {
                    // The retry reads connectReadCharacteristic when it runs, so a disconnect
                    // within those 300 ms makes notifyBle return early on its null check.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> retryNotify(bleDevice, gatt, state), 300);
                }

                LogUtil.e(TAG, "onNotifyFailure: ------->bleException: " + exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Listeners get every packet, including empty or null ones, before any of the
                // filtering below.
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onCharacteristicChanged(data);
                }
                if (data != null && data.length > 0) {
                    // Only the first 0x55 packet while getInsertDeviceInfo is true fires
                    // onCFHidConnected; later ones only set hasConnect.
                    if (data[0] == 0x55) {
                        hasConnect = true;
                        if (getInsertDeviceInfo) {
                            for (SoakBleCallBack callBack : callBacks) {
                                callBack.onCFHidConnected();
                            }
                            isCFDevice = true;
                            getInsertDeviceInfo = false;
                        }
                    }
                }
                LogUtil.e(TAG, "onCharacteristicChanged: node port= " + port);
                //节点存在要处理返回数据给MCU去
                if (port > 0) {
                    // With no live node, packets go no further than the listeners.
                    if (isNeedInterruptCFDLinkDataRec) {
                        if (data != null && data.length == 3) {
                            BlinkMeUpdateUtils.getInstance().recBlinkMeAck(data);
                        }
                        return;
                    }
                    LogUtil.e(TAG, "onCharacteristicChanged: " + CFDLHexUtil.formatHexString(data, true));
                    // The packet goes to the native parser together with the current port.
                    CFDLinkNativeJni.parseCFDLinkPacket(data, port);
                }

            }
        };

        // A device absent from the connection cache fails at once through onNotifyFailure, which
        // can also schedule a retry.
        BleConnection connection = bleManager.codeHolder.getConnection(bleDevice);
        if (connection == null) {
            notifyCallback.onNotifyFailure(new BleTextException("This device not connect!"));
        } else {
            GattOperator bluetoothGattOperator = connection.getGattOperator();
            bluetoothGattOperator.select(serviceUuid, characteristicUuid);
            BluetoothGattCharacteristic selectedCharacteristic = bluetoothGattOperator.characteristic;
            // Notify is set up only when the selected characteristic has the PROPERTY_NOTIFY bit;
            // otherwise onNotifyFailure runs.
            if (selectedCharacteristic != null && (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                bluetoothGattOperator.prepare();
                notifyCallback.setKey(characteristicUuid);
                notifyCallback.setHandler(bluetoothGattOperator.handler);
                BleConnection operatorConnection = bluetoothGattOperator.connection;
                synchronized (operatorConnection) {
                    // Callbacks are stored by characteristic UUID, so a second call for the same
                    // characteristic replaces the earlier callback.
                    operatorConnection.notifyCallbacks.put(characteristicUuid, notifyCallback);
                }
                BleHandler operatorHandler = bluetoothGattOperator.handler;
                operatorHandler.sendMessageDelayed(operatorHandler.obtainMessage(17, notifyCallback), 5000);
                bluetoothGattOperator.setNotify(bluetoothGattOperator.gatt,
                        bluetoothGattOperator.characteristic, true, notifyCallback);
            } else {
                notifyCallback.onNotifyFailure(new BleTextException("this characteristic not support notify!"));
            }
        }
    }

    /**
     * Runs on the main looper after the 300 ms delay and starts notifyBle again with the current
     * read characteristic.
     */
    private void retryNotify(BleDevice bleDevice, BluetoothGatt gatt, int state) {
        notifyBle(bleDevice, connectReadCharacteristic, gatt, state);
    }

    /**
     * 读取远端RSSI信号强度
     */
    private void readRssi() {
        // Does nothing without a device, and a device with no cached connection fails through
        // onRssiFailure.
        if (connectBleDevice == null) return;
        BleManager bleManager = BleManagerHolder.INSTANCE;
        RssiCallback rssiCallback = new RssiCallback() {

            @Override
            public void onRssiSuccess(int rssi) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onRssiSuccess(rssi);
                }
            }

            @Override
            public void onRssiFailure(BleException exception) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onRssiFailure(exception);
                }
            }
        };

        BleConnection connection = bleManager.codeHolder.getConnection(connectBleDevice);
        if (connection == null) {
            rssiCallback.onRssiFailure(new BleTextException("This device is not connected!"));
        } else {
            GattOperator bluetoothGattOperator = connection.getGattOperator();
            // Pending messages with what 81 are removed first, so only one is outstanding for this
            // request.
            bluetoothGattOperator.handler.removeMessages(81);
            rssiCallback.setHandler(bluetoothGattOperator.handler);
            BleConnection operatorConnection = bluetoothGattOperator.connection;
            synchronized (operatorConnection) {
                operatorConnection.rssiCallback = rssiCallback;
            }
            BleHandler operatorHandler = bluetoothGattOperator.handler;
            operatorHandler.sendMessageDelayed(operatorHandler.obtainMessage(81, rssiCallback), 5000);
            // If the platform rejects the request at once, the delayed message is removed before
            // the failure is reported directly.
            if (!bluetoothGattOperator.gatt.readRemoteRssi()) {
                bluetoothGattOperator.handler.removeMessages(81);
                rssiCallback.onRssiFailure(new BleTextException("gatt readRemoteRssi fail"));
            }
        }
    }

    /**
     * 读取
     */
    public void read() {
        if (connectBleDevice == null) return;
        if (connectReadCharacteristic == null) return;
        if (connectWriteCharacteristic.getUuid() == null ||
                connectWriteCharacteristic.getService() == null || connectWriteCharacteristic.getService().getUuid() == null ||
                TextUtils.isEmpty(connectWriteCharacteristic.getUuid().toString()) ||
                TextUtils.isEmpty(connectWriteCharacteristic.getService().getUuid().toString())) {
            return;
        }
        BleManager bleManager = BleManagerHolder.INSTANCE;
        String serviceUuid = connectReadCharacteristic.getService().getUuid().toString();
        String characteristicUuid = connectReadCharacteristic.getUuid().toString();
        ReadCallback readCallback = new ReadCallback() {

            @Override
            public void onReadSuccess(byte[] data) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onReadSuccess(data);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                for (SoakBleCallBack callBack : callBacks) {
                    callBack.onReadFailure(exception);
                }
            }
        };

        BleConnection connection = bleManager.codeHolder.getConnection(connectBleDevice);
        if (connection == null) {
            readCallback.onReadFailure(new BleTextException("This device is not connected!"));
        } else {
            GattOperator bluetoothGattOperator = connection.getGattOperator();
            bluetoothGattOperator.select(serviceUuid, characteristicUuid);
            BluetoothGattCharacteristic selectedCharacteristic = bluetoothGattOperator.characteristic;
            // Reading needs PROPERTY_READ on the selected characteristic. Without it, or with no
            // characteristic found, listeners get onReadFailure.
            if (selectedCharacteristic == null || (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) <= 0) {
                readCallback.onReadFailure(new BleTextException("this characteristic not support read!"));
            } else {
                // Removing pending 65 messages first leaves one outstanding, and a rejected
                // readCharacteristic removes it again before failure is reported.
                bluetoothGattOperator.handler.removeMessages(65);
                readCallback.setKey(characteristicUuid);
                readCallback.setHandler(bluetoothGattOperator.handler);
                BleConnection operatorConnection = bluetoothGattOperator.connection;
                synchronized (operatorConnection) {
                    operatorConnection.readCallbacks.put(characteristicUuid, readCallback);
                }

                BleHandler operatorHandler = bluetoothGattOperator.handler;
                operatorHandler.sendMessageDelayed(operatorHandler.obtainMessage(65, readCallback), 5000);
                if (!bluetoothGattOperator.gatt.readCharacteristic(bluetoothGattOperator.characteristic)) {
                    bluetoothGattOperator.handler.removeMessages(65);
                    readCallback.onReadFailure(new BleTextException("gatt readCharacteristic fail"));
                }
            }
        }
    }

    /**
     * 单独停止notify方法
     *
     * @param bleDevice 设备实例
     * @param characteristic 读写的服务
     */
    public void stopNotify(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
        // Notify is turned off only when the characteristic supports it, and the callback stays
        // registered unless setNotify(false) reports success.
        BleManager bleManager = BleManagerHolder.INSTANCE;
        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();
        BleConnection connection = bleManager.codeHolder.getConnection(bleDevice);
        if(connection!=null){
            GattOperator bluetoothGattOperator = connection.getGattOperator();
            bluetoothGattOperator.select(serviceUuid, characteristicUuid);
            BluetoothGattCharacteristic selectedCharacteristic = bluetoothGattOperator.characteristic;
            boolean status = false;
            if (selectedCharacteristic != null &&
                    (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                status = bluetoothGattOperator.setNotify(bluetoothGattOperator.gatt,
                        bluetoothGattOperator.characteristic, false, null);
            }
            if (status){
                synchronized (connection) {
                    if (connection.notifyCallbacks.containsKey(characteristicUuid)) {
                        connection.notifyCallbacks.remove(characteristicUuid);
                    }
                }
            }
        }

    }

    /**
     * 设置远端mtu大小,需要在连接服务成功后调用
     *
     * @param mtu      mtu大小
     * @param mtuCallback 回调函数
     */
    public void setMtu(int mtu, MtuCallback mtuCallback) {
        // Without a connected device the request is not made, and mtuCallback is never called.
        if (connectBleDevice != null) {
            BleManagerHolder.INSTANCE.requestMtu(connectBleDevice, mtu, mtuCallback);
        }
    }

    /**
     * 设置需要扫描的设备规则
     */
    public void setScanRule(ScanFilter bleScanRuleConfig) {
        // Replaces the filter that startScan reads; startScan uses only its serviceUuid, for the
        // name prefix.
        BleManagerHolder.INSTANCE.scanFilter = bleScanRuleConfig;
    }

    /**
     * 设置写的每包数据分包大小
     */
    public void setSplitWriteNum(int splitWriteNum) {
        BleManager bleManager = BleManagerHolder.INSTANCE;
        // Zero or negative sizes are ignored, which keeps a positive value for sliceBleWriteBytes,
        // whose division and modulo need it.
        if (splitWriteNum > 0) {
            bleManager.splitWriteNum = splitWriteNum;
        }
    }

    /**
     * 设置链接中间的连接间隔
     */
    public void setConnectionIntervalMid() {
        // The three setters map to the platform's balanced, low-power and high priorities.
        setConnectIntervalLevel(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }

    public void setConnectionIntervalLow() {
        setConnectIntervalLevel(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    public void setConnectionIntervalHigh() {
        setConnectIntervalLevel(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * This blocks the caller, asking without pause until the platform accepts the priority
     * request, three times at most. It does nothing when no device is connected, and stops when
     * the connection is not in the cache.
     */
    private void setConnectIntervalLevel(int level){
        if (connectBleDevice != null) {
            boolean accepted = false;
            int attempts = 0;
            while (!accepted && attempts++ < 3) {
                BleManager bleManager = BleManagerHolder.INSTANCE;
                BleConnection connection = bleManager.codeHolder.getConnection(connectBleDevice);
                if (connection == null) break;
                accepted = connection.getGattOperator().gatt.requestConnectionPriority(level);
            }
        }
    }

    /**
     * Cuts a payload into splitWriteNum-byte slices, with a shorter last slice when needed. 300
     * bytes at 128 gives 128, 128 and 44 bytes, covering [0,128), [128,256) and [256,300); 256
     * bytes gives two full slices. Null input or a size of 0 gives null, and an empty payload
     * gives an empty array.
     */
    private byte[][] sliceBleWriteBytes(byte[] writeBytes,int splitWriteNum){
        if(writeBytes==null) return null;
        if(splitWriteNum==0) return null;
        byte[][] allBytesData=null;
        int len = writeBytes.length;
        int alNumber = 0;
        if (len % splitWriteNum > 0) {
            alNumber = len % splitWriteNum;
            allBytesData = new byte[len / splitWriteNum + 1][];
        } else {
            allBytesData = new byte[len / splitWriteNum][];
        }
        for (int i = 0; i < allBytesData.length; i++) {
            if (i < (allBytesData.length - 1)) {
                allBytesData[i] = Arrays.copyOfRange(writeBytes, i * splitWriteNum, (i + 1) * splitWriteNum);
            } else {
                // The last slice takes the remainder starting at len - alNumber, which for 300
                // bytes at 128 is 256.
                if (alNumber > 0) {
                    allBytesData[i] = Arrays.copyOfRange(writeBytes, len - alNumber, len);
                } else {
                    allBytesData[i] = Arrays.copyOfRange(writeBytes, i * splitWriteNum, (i + 1) * splitWriteNum);
                }
            }

        }
        return  allBytesData;
    }

    /**
     * Looks the gatt up in the connection cache on each call, so it is null when no device is set
     * or its connection is no longer cached.
     */
    public BluetoothGatt getConnectBleGatt() {
        if (connectBleDevice != null) {
            CodeHolder codeHolder = BleManagerHolder.INSTANCE.codeHolder;
            BleConnection connection = null;
            if (codeHolder != null) {
                connection = codeHolder.getConnection(connectBleDevice);
            }
            return connection != null ? connection.bluetoothGatt : null;
        } else {
            return null;
        }
    }

    /**
     * Returns the current native node port, or -1 when there is none.
     */
    public int getMountPortNum() {
        return port;
    }

    public BluetoothDevice getConnectBluetoothDevice() {
        if (connectBleDevice != null) {
            return connectBleDevice.device;
        } else {
            return null;
        }
    }

    /**
     * Bonds with the connected device; nothing happens when none is connected.
     */
    public void pair() {
        BluetoothDevice device = getConnectBluetoothDevice();
        if (device != null) device.createBond();
    }

    /**
     * Every cached gatt in both maps is closed and the maps are cleared under the holder lock.
     * The send listener and the receiver are released, and clearing isInitStatus lets init run
     * again.
     */
    public void onDestroy() {
        BleManager bleManager = BleManagerHolder.INSTANCE;
        bleManager.disconnectAll();
        CodeHolder codeHolder = bleManager.codeHolder;
        if (codeHolder != null) {
            synchronized (codeHolder) {
                Iterator iterator = ((ConnectionMap) codeHolder.first).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ((BleConnection) entry.getValue()).closeBluetoothGatt();
                }
                ((ConnectionMap) codeHolder.first).clear();

                Iterator cacheIterator = ((HashMap) codeHolder.second).entrySet().iterator();
                while (cacheIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) cacheIterator.next();
                    ((BleConnection) entry.getValue()).closeBluetoothGatt();
                }
                ((HashMap) codeHolder.second).clear();
            }

        }
        for (SoakBleCallBack callBack : callBacks) {
            callBack.onDestroy();
        }
        // Unlike onDisconnectBleEvent, this also clears isCFDevice and getInsertDeviceInfo, so a
        // later 0x55 packet does not fire onCFHidConnected.
        reConnectCount = 0;

        isCFDevice = false;
        getInsertDeviceInfo = false;
        // init adds the listener and registers the receiver again.
        CFDLinkNativeJni.removeSendDataEvent(sendDataListener);
        if (isInitStatus) bleManager.context.unregisterReceiver(receiver);
        isInitStatus = false;
    }

    public void setNeedInterruptCFDLinkDataRec(boolean needInterruptCFDLinkDataRec) {
        isNeedInterruptCFDLinkDataRec = needInterruptCFDLinkDataRec;
    }


    /**
     * Turning the adapter off, or an ACL disconnect of the connected device, leads to
     * onDisconnectBleEvent(1). Other devices' ACL disconnects, other adapter states and ACL
     * connects are only logged.
     */
    public class BluetoothStatusReceiver extends BroadcastReceiver {
        /**
         * Only the outer instance creates it, once, for its receiver field.
         */
        private BluetoothStatusReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e(TAG, "BluetoothStatusReceiver onReceive: action= " + intent.getAction());
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // An absent extra reads as 0, which is not STATE_OFF, so it is ignored. Only
                // STATE_OFF leads to teardown; STATE_TURNING_OFF does not.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                LogUtil.e(TAG, "BluetoothStatusReceiver:blueState = "+blueState);
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        //蓝牙关闭
                        onDisconnectBleEvent(1);
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BluetoothDevice.equals compares addresses, so this matches the connected device.
                // With no device connected the comparison is with null and fails.
                if (device != null && device.equals(getConnectBluetoothDevice())) {
                    onDisconnectBleEvent(1);
                }
            }

        }
    }
}
