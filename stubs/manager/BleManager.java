// Stand-in for the BLE library SoakBle is written against (not served): the adapter, the links and the
// operations SoakBle and the plugins call on them, over android.bluetooth.
package manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ble.ScanConstants;
import ble.ScanFilter;
import bluetooth.BleConnection;
import cache.ConnectionMap;
import callback.MtuCallback;
import callback.WriteCallback;
import data.BleDevice;
import data.ScanState;
import exception.BleTextException;
import holder.CodeHolder;

/**
 * Keeps the adapter got by initManager and finds links through codeHolder, whose first map holds
 * connected links and second those still connecting; the state reads take a lock on codeHolder,
 * and disconnectAll copies the links before disconnecting outside that lock. requestMtu and
 * writeCharacteristic check their input, then pass the work to the BleConnection, a write being
 * cut first into splitWriteNum-byte chunks: 45 bytes at 20 give 20, 20 and 5.
 */
public class BleManager {
    public Context context;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public ScanFilter scanFilter = new ScanFilter();
    public final CodeHolder codeHolder = new CodeHolder(0);
    public int splitWriteNum = 20;
    public int maxConnectCount = 7;

    BleManager() {
    }

    /** Takes the application's Bluetooth service; calling it again takes the same again. */
    public void initManager(Application application) {
        context = application;
        bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public BleDevice convertBleDevice(BluetoothDevice device) {
        return new BleDevice(device, 0, null, 0L);
    }

    /** 1 while connecting, 2 while connected, else 0. */
    public int getConnectState(BleDevice bleDevice) {
        synchronized (codeHolder) {
            if (((ConnectionMap) codeHolder.first).containsKey(bleDevice.getKey())) return 2;
            return ((HashMap<?, ?>) codeHolder.second).containsKey(bleDevice.getKey()) ? 1 : 0;
        }
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        synchronized (codeHolder) {
            for (BleConnection connection : ((ConnectionMap) codeHolder.first).values()) devices.add(connection.bleDevice);
        }
        return devices;
    }

    public ScanState getScanState() {
        return ScanConstants.SENTINEL.getState();
    }

    public void disconnectAll() {
        List<BleConnection> connections;
        synchronized (codeHolder) {
            connections = new ArrayList<>(((ConnectionMap) codeHolder.first).values());
        }
        for (BleConnection connection : connections) connection.disconnect();
    }

    public void requestMtu(BleDevice bleDevice, int mtu, MtuCallback callback) {
        BleConnection connection = codeHolder.getConnection(bleDevice);
        if (mtu < 23 || mtu > 512) {
            callback.onSetMTUFailure(new BleTextException("requiredMtu should be between 23 and 512"));
        } else if (connection == null) {
            callback.onSetMTUFailure(new BleTextException("This device not connect!"));
        } else {
            connection.mtuCallback = callback;
            if (!connection.bluetoothGatt.requestMtu(mtu)) {
                callback.onSetMTUFailure(new BleTextException("gatt requestMtu fail"));
            }
        }
    }

    /** Writes data split into chunks of splitWriteNum bytes; the callback hears of each chunk. */
    public void writeCharacteristic(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                                    WriteCallback callback) {
        BleConnection connection = codeHolder.getConnection(bleDevice);
        BluetoothGattService service = connection == null ? null : connection.bluetoothGatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleTextException("the data to be written is empty"));
        } else if (characteristic == null) {
            callback.onWriteFailure(new BleTextException("This device not connect or has no such characteristic!"));
        } else {
            int size = splitWriteNum > 0 ? splitWriteNum : data.length;
            byte[][] chunks = new byte[(data.length + size - 1) / size][];
            for (int i = 0; i < chunks.length; i++) {
                chunks[i] = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
            }
            connection.write(characteristic, chunks, callback);
        }
    }
}
