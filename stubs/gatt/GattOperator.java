// Stand-in for the BLE library SoakBle is written against (not served): one operation on a connected link.
package gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import bluetooth.BleConnection;
import callback.NotifyCallback;
import exception.BleTextException;
import handler.BleHandler;

public class GattOperator {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final BleHandler handler;
    public final BleConnection connection;
    public final BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;

    public GattOperator(BleConnection connection) {
        this.connection = connection;
        this.handler = connection.handler;
        this.gatt = connection.bluetoothGatt;
    }

    public GattOperator select(String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        return this;
    }

    public void prepare() {
        handler.removeMessages(17);
    }

    /** Turns notifications on or off at the platform and writes the CCCD; onDescriptorWrite ends it. */
    public boolean setNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable,
                             NotifyCallback callback) {
        String failure = null;
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (gatt == null || characteristic == null) {
            failure = "gatt or characteristic equal null";
        } else if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            failure = "gatt setCharacteristicNotification fail";
        } else if (descriptor == null) {
            failure = "descriptor equals null";
        } else {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) failure = "gatt writeDescriptor fail";
        }
        if (failure == null) return true;
        handler.removeMessages(17);
        if (callback != null) callback.onNotifyFailure(new BleTextException(failure));
        return false;
    }
}
