/*
 * Firmware upgrade of the Solo (pid 36) over BLE: the file goes to the connected device in OtaSender packets on
 * SoakBle's write characteristic, one packet a write. Packet: 01 | index (2 bytes, little-endian) | count (2) |
 * data (guess: the packet layout is in no file). Progress is the share of packets sent; the end is reported once,
 * when every packet is sent or has failed.
 */
package ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.selteren.ble2.OtaSender;
import com.selteren.ble2.OtaSenderBean;
import com.selteren.ble2.SoakBle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import exception.BleException;
import manager.BleManagerHolder;

public class SoloOtaManager {
    private static final SoloOtaManager INSTANCE = new SoloOtaManager();
    private static final int HEADER = 5;
    /** A packet is written at most 3 times. */
    private static final int RETRY_COUNT = 2;
    private OtaSender sender;

    private SoloOtaManager() {
    }

    public static SoloOtaManager getInstance() {
        return INSTANCE;
    }

    /** Drops the packets of an upgrade still running; it reports nothing more. */
    public synchronized void reset() {
        if (sender != null) {
            sender.setOtaCallback(null);
            sender.clearQueue();
            sender = null;
        }
    }

    public synchronized void startUpgrade(String path, UpgradeListener listener) {
        byte[] file;
        try {
            file = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            listener.onComplete(false);
            return;
        }
        SoakBle soakBle = SoakBle.getInstance();
        BluetoothGatt gatt = soakBle.getConnectBleGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(SoakBle.SOAK_SERVICE_UUID));
        BluetoothGattCharacteristic write = service == null ? null
                : service.getCharacteristic(UUID.fromString(SoakBle.SOAK_WRITE_UUID));
        if (write == null || file.length == 0) {
            listener.onComplete(false);
            return;
        }
        int size = Math.max(1, BleManagerHolder.INSTANCE.splitWriteNum - HEADER);
        int count = (file.length + size - 1) / size;
        OtaSender otaSender = new OtaSender(write,
                BleManagerHolder.INSTANCE.convertBleDevice(soakBle.getConnectBluetoothDevice()), RETRY_COUNT);
        int[] sent = {0}, failed = {0};
        otaSender.setOtaCallback(new OtaSender.OtaCallback() {
            @Override
            public void onOtaComplete() {
                synchronized (SoloOtaManager.this) {
                    if (sender != otaSender || sent[0] + failed[0] < count) return;
                    sender = null;
                }
                listener.onComplete(failed[0] == 0);
            }

            @Override
            public void onPacketSent(OtaSenderBean data) {
                listener.onProgress(++sent[0] * 100 / count);
            }

            @Override
            public void onPacketFailed(OtaSenderBean data, BleException exception) {
                failed[0]++;
            }
        });
        sender = otaSender;
        listener.onStart();
        for (int i = 0; i < count; i++) {
            byte[] data = Arrays.copyOfRange(file, i * size, Math.min(file.length, (i + 1) * size));
            OtaSenderBean bean = new OtaSenderBean();
            bean.dataType = 1;
            bean.mData = new byte[HEADER + data.length];
            bean.mData[0] = 1;
            bean.mData[1] = (byte) i;
            bean.mData[2] = (byte) (i >> 8);
            bean.mData[3] = (byte) count;
            bean.mData[4] = (byte) (count >> 8);
            System.arraycopy(data, 0, bean.mData, HEADER, data.length);
            otaSender.enqueue(bean);
        }
    }

    public interface UpgradeListener {
        void onStart();

        void onProgress(int progress);

        void onComplete(boolean success);
    }
}
