// Stand-in for the BLE library SoakBle is written against (not served): one GATT link. It connects over LE
// with a 10 s timeout, discovers the services, and then turns the platform's GATT callbacks into the
// library's callbacks on the thread they arrive on.
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import cache.ConnectionMap;
import callback.ConnectCallback;
import callback.MtuCallback;
import callback.NotifyCallback;
import callback.ReadCallback;
import callback.RssiCallback;
import callback.WriteCallback;
import data.BleDevice;
import exception.BleTextException;
import gatt.GattOperator;
import handler.BleHandler;
import holder.CodeHolder;
import manager.BleManagerHolder;

public class BleConnection {
    private static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2;
    public final BleDevice bleDevice;
    public volatile BluetoothGatt bluetoothGatt;
    public RssiCallback rssiCallback;
    public MtuCallback mtuCallback;
    public final Map<String, ReadCallback> readCallbacks = new HashMap<>();
    public final Map<String, NotifyCallback> notifyCallbacks = new HashMap<>();
    public final BleHandler handler = new BleHandler(Looper.getMainLooper(), null);
    private ConnectCallback connectCallback;
    private volatile int state = IDLE;
    private volatile boolean activeDisconnect;
    private WriteCallback writeCallback;
    private BluetoothGattCharacteristic writeCharacteristic;
    private byte[][] writeChunks;
    private int writeIndex;
    private final Runnable connectTimeout = () -> connectFailed("connect timeout");

    public BleConnection(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BluetoothGatt connect(BleDevice bleDevice, ConnectCallback callback, int connectRetryCount) {
        connectCallback = callback;
        activeDisconnect = false;
        state = CONNECTING;
        callback.onStartConnect();
        handler.postDelayed(connectTimeout, 10000);
        BluetoothGatt gatt = bleDevice.device.connectGatt(BleManagerHolder.INSTANCE.context, false, coreGattCallback,
                BluetoothDevice.TRANSPORT_LE);
        if (bluetoothGatt == null) bluetoothGatt = gatt;
        if (gatt == null) connectFailed("GATT connect exception occurred!");
        return gatt;
    }

    public GattOperator getGattOperator() {
        return new GattOperator(this);
    }

    public void disconnect() {
        activeDisconnect = true;
        if (bluetoothGatt != null) bluetoothGatt.disconnect();
    }

    public void closeBluetoothGatt() {
        if (bluetoothGatt != null) bluetoothGatt.close();
    }

    /** Writes the chunks one after another, each after the platform confirmed the one before. */
    public void write(BluetoothGattCharacteristic characteristic, byte[][] chunks, WriteCallback callback) {
        synchronized (this) {
            writeCharacteristic = characteristic;
            writeChunks = chunks;
            writeIndex = 0;
            writeCallback = callback;
        }
        writeChunk();
    }

    private void writeChunk() {
        WriteCallback callback = writeCallback;
        writeCharacteristic.setValue(writeChunks[writeIndex]);
        if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
            callback.onWriteFailure(new BleTextException("gatt writeCharacteristic fail"));
        }
    }

    private CodeHolder links() {
        return BleManagerHolder.INSTANCE.codeHolder;
    }

    private void connectFailed(String reason) {
        if (state != CONNECTING) return;
        state = IDLE;
        handler.removeCallbacks(connectTimeout);
        synchronized (links()) {
            ((HashMap<?, ?>) links().second).remove(bleDevice.getKey());
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        connectCallback.onConnectFail(bleDevice, new BleTextException(reason));
    }

    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            bluetoothGatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) connectFailed("GATT discover services exception occurred!");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (state == CONNECTING) {
                    connectFailed("GATT disconnected while connecting, status " + status);
                } else if (state == CONNECTED) {
                    state = IDLE;
                    synchronized (links()) {
                        ((ConnectionMap) links().first).remove(bleDevice.getKey());
                    }
                    gatt.close();
                    connectCallback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectFailed("GATT discover services status " + status);
                return;
            }
            if (state != CONNECTING) return;
            state = CONNECTED;
            handler.removeCallbacks(connectTimeout);
            synchronized (links()) {
                ((HashMap<?, ?>) links().second).remove(bleDevice.getKey());
                ((ConnectionMap) links().first).put(bleDevice.getKey(), BleConnection.this);
            }
            connectCallback.onConnectSuccess(bleDevice, gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            NotifyCallback callback;
            synchronized (BleConnection.this) {
                callback = notifyCallbacks.get(characteristic.getUuid().toString());
            }
            if (callback != null) callback.onCharacteristicChanged(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            NotifyCallback callback;
            synchronized (BleConnection.this) {
                callback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid().toString());
            }
            if (callback == null) return;
            handler.removeMessages(17);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onNotifySuccess();
            } else {
                callback.onNotifyFailure(new BleTextException("gatt descriptor write status " + status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            WriteCallback callback = writeCallback;
            if (callback == null || characteristic != writeCharacteristic) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteFailure(new BleTextException("gatt write status " + status));
                return;
            }
            int current = ++writeIndex;
            callback.onWriteSuccess(current, writeChunks.length, writeChunks[current - 1]);
            if (current < writeChunks.length && callback == writeCallback) writeChunk();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ReadCallback callback;
            synchronized (BleConnection.this) {
                callback = readCallbacks.get(characteristic.getUuid().toString());
            }
            if (callback == null) return;
            handler.removeMessages(65);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onReadSuccess(characteristic.getValue());
            } else {
                callback.onReadFailure(new BleTextException("gatt read status " + status));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            RssiCallback callback = rssiCallback;
            if (callback == null) return;
            handler.removeMessages(81);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onRssiSuccess(rssi);
            } else {
                callback.onRssiFailure(new BleTextException("gatt read rssi status " + status));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            MtuCallback callback = mtuCallback;
            if (callback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onMtuChanged(mtu);
            } else {
                callback.onSetMTUFailure(new BleTextException("gatt mtu status " + status));
            }
        }
    };
}
