/*
 * Sends OTA packets over a BLE characteristic one at a time. enqueue adds a packet and calls
 * sendNext, which polls the queue only while no write is in flight, then sets the writing flag and
 * starts writeWithRetry. Each attempt goes to BleManagerHolder.INSTANCE.writeCharacteristic as a
 * no-response write. Success, or
 * failure after the last retry, clears the flag, notifies the OtaCallback and schedules the next
 * packet 50 ms later on the main-thread handler. Whenever sendNext finds the queue empty, it fires
 * onOtaComplete.
 */
package com.selteren.ble2;

import manager.BleManagerHolder;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import callback.WriteCallback;

import data.BleDevice;

import exception.BleException;
import exception.BleTextException;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class OtaSender {
    private static final String TAG = "ABCDEFG";
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment sendNext starts a packet until its write result or its 60 ms timeout,
     * whichever comes first, clears it; while set, it stops sendNext from starting a second write.
     */
    final AtomicBoolean writing = new AtomicBoolean(false);
    private final int maxConcurrentWrites = 1;
    /**
     * Guarded by synchronizing on the queue itself in enqueue, sendNext and clearQueue.
     */
    private final Queue<OtaSenderBean> queue = new LinkedList<>();
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final BleDevice connectBleDevice;
    /**
     * Counts attempts after the first; with a value of 2, a packet is written at most 3 times
     * before onPacketFailed.
     */
    private final int retryCount;
    OtaCallback callback;
    private int activeWrites = 0;

    public OtaSender(BluetoothGattCharacteristic characteristic, BleDevice connectBleDevice, int retryCount) {
        this.writeCharacteristic = characteristic;
        this.connectBleDevice = connectBleDevice;
        this.retryCount = retryCount;
    }

    /**
     * Produces space-separated upper-case hex pairs, so {0x0A, 0xFF} gives "0A FF"; it feeds the
     * log lines.
     */
    final String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(String.format("%02X ", aByte));
        }
        return sb.toString().trim();
    }

    final void sendNext() {
        // Returns at once while a write is in flight; the success, final-failure and timeout paths
        // call sendNext again.
        if (writing.get()) return;

        OtaSenderBean data;

        synchronized (queue) {
            data = queue.poll();
        }

        // An empty queue counts as completion, so onOtaComplete fires every time sendNext finds
        // nothing, including the call after the last packet.
        if (data == null) {
            if (callback != null) {
                callback.onOtaComplete();
            }
            Log.d(TAG, "sendNext data = null");
            return;
        }

        Log.d(TAG, "sendNext data = " + bytesToHex(data.mData) + " type = " + data.dataType);

        writing.set(true);
        writeWithRetry(data, retryCount);
    }

    final void writeWithRetry(OtaSenderBean bean, int retry) {
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // Set by the first of this attempt's result and its timeout; only that one moves on.
        AtomicBoolean answered = new AtomicBoolean(false);

        Log.d(TAG, "writeWithRetry data: " + bytesToHex(bean.mData) + " retry = " + retry);

        BleManagerHolder.INSTANCE.writeCharacteristic(connectBleDevice, writeCharacteristic.getService().getUuid().toString(), writeCharacteristic.getUuid().toString(), bean.mData, new WriteCallback() {
            @Override
            public void onWriteFailure(BleException exception) {

                Log.d(TAG, "writeWithRetry onWriteFailure: exception = " + exception + " type = " + bean.dataType);
                BleTextException status = (BleTextException) exception;

                Log.d(TAG, "writeWithRetry onWriteFailure: exception = " + exception + " type = " + bean.dataType + " status = " + status);

                // Retries reuse the same bean with one fewer attempt left, 50 ms apart, and the
                // writing flag stays set through them. A result after the timeout no longer owns the
                // flag: it retries nothing, and its sendNext waits for the packet now in flight.
                boolean inTime = answered.compareAndSet(false, true);
                if (retry > 0 && inTime) {
                    handler.postDelayed(() -> writeWithRetry(bean, retry - 1), 50);
                } else {
                    if (inTime) writing.set(false);
                    if (callback != null) {
                        callback.onPacketFailed(bean, exception);
                    }
                    handler.postDelayed(() -> sendNext(), 50);
                }
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.d(TAG, "writeWithRetry onWriteSuccess: " + bytesToHex(justWrite) + " type = " + bean.dataType);
                boolean inTime = answered.compareAndSet(false, true);
                if (inTime) writing.set(false);
                if (callback != null) {
                    callback.onPacketSent(bean);
                }
                handler.postDelayed(() -> sendNext(), 50);
            }
        });

        // 超时保护
        handler.postDelayed(() -> {
            // If no result has come 60 ms after the write was issued, the flag is cleared here and
            // sendNext runs directly on the handler thread; a later result leaves the flag alone.
            if (answered.compareAndSet(false, true)) {
                writing.set(false);
                sendNext();
            }
        }, 60);
    }

    /**
     * Empties the pending packets and resets the flag, so the next enqueue starts a write
     * immediately.
     */
    public void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
        writing.set(false);
    }

    public void enqueue(OtaSenderBean data) {
        synchronized (queue) {
            queue.offer(data);
        }
        sendNext();
    }

    public OtaCallback getCallback() {
        return callback;
    }

    public void setOtaCallback(OtaCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives per-packet results and the empty-queue completion; the bean passed to enqueue is
     * the one handed back.
     */
    public interface OtaCallback {

        void onOtaComplete();

        void onPacketSent(OtaSenderBean data);

        void onPacketFailed(OtaSenderBean data, BleException exception);
    }
}
