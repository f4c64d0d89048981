/*
 * Sends a firmware file to a BLE device in 63-byte slices and reacts to its short acks.
 * startUpdateBlinkMe reads and slices the file, pauses other link traffic, waits startUpgradeDelay
 * and hands the slices to writeUpdateFirmwareToBlinkMe, whose loop runs on one background thread
 * and waits on plus.ret after each write. recBlinkMeAck, on the thread that delivers acks, steers
 * that loop through the shared volatile flags: it pauses or resumes sending, restarts the update,
 * or ends it.
 */
package com.selteren.ble2;

import com.valvolia.device.utils.CFDLHexUtil;

import android.text.TextUtils;
import android.util.Log;

import com.valvolia.device.CFDLinkNativeJni;
import com.valvolia.device.DeviceManager;
import com.valvolia.device.utils.FileUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class P2831UpdateUtils {
    private static final String TAG = "BlinkMeUpdateUtils";
    /**
     * One thread, so a loop queued while another runs starts only when the first ends.
     */
    private static ExecutorService updateService = Executors.newSingleThreadExecutor();
    /**
     * Passed to soakBle.writeDataNotCache; ret -1 means no result yet, and the loop resets it
     * before each packet.
     */
    private static CountPlus plus = new CountPlus();
    private volatile boolean isStartUpdate = false;
    private volatile boolean canSendUpdateData = true;
    private static volatile boolean breakLoop = false;
    private volatile boolean needUpdateTerminal = false;
    private SoakBle soakBle = SoakBle.getInstance();
    private String otaUpdatePath = "";
    /**
     * Makes the long wait near the end happen once per run.
     */
    private static volatile boolean holdOnLast4K = false;
    protected static int startUpgradeDelay = 7 * 1000;
    protected static int sleep_ms = 10;

    private P2831UpdateUtils() {
    }

    public static P2831UpdateUtils getInstance() {
        return P2831UpdateUtilsHolder.sINSTANCE;
    }

    public static class P2831UpdateUtilsHolder {
        private static P2831UpdateUtils sINSTANCE = new P2831UpdateUtils();

        private P2831UpdateUtilsHolder() {
        }
    }

    private void writeUpdateFirmwareToBlinkMe(byte[][] dataSlice, int sleeptime) {
        if (dataSlice == null) {
            return;
        }
        isStartUpdate = true;
        canSendUpdateData = true;
        holdOnLast4K = false;
        breakLoop = false;
        // Flags are reset before queueing, so a stale breakLoop or pause does not stop this run;
        // the method returns without waiting.
        updateService.execute(() -> {
            plus.ret = -1;
            int i = 0;
            while (i < dataSlice.length && !breakLoop) {
                try {
                    byte[] sendData;
                    // Two slices share a 128-byte packet: 0x41 at byte 0, slice i at 1..63, 0x41
                    // at byte 64, slice i+1 at 65..127; a lone last slice gets 64 bytes.
                    if ((i + 1) < dataSlice.length) {
                        sendData = new byte[64 * 2];
                        sendData[0] = 0x41;
                        System.arraycopy(dataSlice[i], 0, sendData, 1, dataSlice[i].length);
                        sendData[64] = 0x41;
                        System.arraycopy(dataSlice[i + 1], 0, sendData, 64 + 1, dataSlice[i + 1].length);
                    } else {
                        sendData = new byte[64];
                        sendData[0] = 0x41;
                        System.arraycopy(dataSlice[i], 0, sendData, 1, dataSlice[i].length);
                    }
                    // While paused, i is unchanged, so the same packet is rebuilt after the sleep.
                    if (canSendUpdateData) {
                        if (isStartUpdate) {
                            soakBle.writeDataNotCache(sendData, plus);
                            Log.e(TAG, "step up: ret= " + plus.ret);
                            // Polls every 1 ms; needUpdateTerminal ends the wait with ret still
                            // -1, so i stays and the loop exits below.
                            while (plus.ret == -1) {
                                Log.e(TAG, "hold on: ret= " + plus.ret);
                                Thread.sleep(1);
                                if (needUpdateTerminal) {
                                    break;
                                }
                            }

                            // ret 0 moves on by two slices. Past the end after a final odd slice, i
                            // steps back one to the end: with 5 slices, i goes 4 -> 6 -> 5.
                            // ret 1 resends the same pair after 200 ms, and other values resend it
                            // with no extra wait.
                            if (plus.ret == 0) {
                                CFDLinkNativeJni.getSliceDataByIndex(i, dataSlice.length);
                                i += 2;
                                if (i > dataSlice.length) {
                                    i--;
                                }
                            } else if (plus.ret == 1) {
                                Thread.sleep(200);
                            }
                        }
                    } else {
                        Log.e(TAG, "step up= " + i);
                    }
                    // A success or failure ack clears isStartUpdate, ending the loop after this
                    // packet.
                    if (!isStartUpdate) {
                        break;
                    }
                    // 200 ms while i <= 20, one 4000 ms wait on reaching the last 64 slices (64 *
                    // 63 = 4032 bytes), else sleeptime; with 1000 slices the long wait comes at i
                    // = 936.
                    if (i <= 20) {
                        Thread.sleep(200);
                    } else if (i >= (dataSlice.length - 64) && !holdOnLast4K) {
                        // sleep more time to wait to update the last 4k
                        Thread.sleep(4000);
                        holdOnLast4K = true;
                    } else {
                        Thread.sleep(sleeptime);
                    }
                    plus.ret = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (needUpdateTerminal) {
                    break;
                }
            }
        });
    }

    /**
     * true clears breakLoop and pauses other link traffic; false sets breakLoop, stopping a
     * running loop, then blocks the caller 3 s before undoing the pause.
     */
    public void blockingCFDLinkData(boolean blockingCFDLinkData) {
        breakLoop = !blockingCFDLinkData;
        if (blockingCFDLinkData) {

            soakBle.clearBleQueue();
            soakBle.setNeedInterrupt(true);
            soakBle.setNeedInterruptCFDLinkDataRec(true);
            DeviceManager.INSTANCE.setDeviceOfflineTimeOut(2);
            CFDLinkNativeJni.setNeedInterruptPortData(soakBle.getMountPortNum());
        } else {
            try {
                Thread.sleep(3000);
                soakBle.setNeedInterrupt(false);
                DeviceManager.INSTANCE.setDeviceOfflineTimeOut(0);
                soakBle.setNeedInterruptCFDLinkDataRec(false);
                CFDLinkNativeJni.setNeedInterruptPortData(-1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isStartUpdate() {
        return isStartUpdate;
    }

    public void recBlinkMeAck(byte[] blinkMeAck) {
        // Acks longer than 3 bytes are ignored. Every other ack first pauses sending until the
        // native check below allows it again; only 3-byte acks are read as update results.
        if (blinkMeAck == null || blinkMeAck.length > 3) {
            return;
        }
        Log.e(TAG, "recBlinkMeAck blinkMeAck= " + CFDLHexUtil.formatHexString(blinkMeAck, true));
        // Success and failure acks set it true again below, but the native check can still pause
        // it.
        canSendUpdateData = false;
        if ((blinkMeAck.length == 3) && (blinkMeAck[0] == 0x55) && (blinkMeAck[1] == 0x02) && (blinkMeAck[2] == 1)) {
            // Restarts the whole update on this thread from the last path set, blocking for
            // startUpgradeDelay.
            startUpdateBlinkMe(otaUpdatePath);
            Log.e(TAG, "recBlinkMeAck <-------------->start BlinkMe ota");
        }
        if ((blinkMeAck.length == 3) && (blinkMeAck[0] == 0x55) && (blinkMeAck[1] == 0x01) && (blinkMeAck[2] == 1)) {
            Log.e(TAG, "recBlinkMeAck update successful");
            CFDLinkNativeJni.sendUpdateFinish(0);
            isStartUpdate = false;
            canSendUpdateData = true;
            // This also sets breakLoop and blocks the ack thread for 3 s.
            blockingCFDLinkData(false);
            holdOnLast4K = false;
            soakBle.setConnectionIntervalMid();
        }
        if ((blinkMeAck.length == 3) && (blinkMeAck[0] == 0x55) && (blinkMeAck[1] == 0x01) && (blinkMeAck[2] == 0)) {
            Log.e(TAG, "recBlinkMeAck update fail");
            CFDLinkNativeJni.sendUpdateFinish(1);
            isStartUpdate = false;
            canSendUpdateData = true;
            blockingCFDLinkData(false);
            holdOnLast4K = false;
            breakLoop = true;
            soakBle.setConnectionIntervalMid();
        }

        // dynamic control cmd
        if (CFDLinkNativeJni.blinkMeCanRecUpdateData(blinkMeAck) == 0) {
            Log.e(TAG, "recBlinkMeAck rec data continue");
            canSendUpdateData = true;
        } else if (CFDLinkNativeJni.blinkMeCanRecUpdateData(blinkMeAck) == 1) {
            Log.e(TAG, "recBlinkMeAck rec data pause ");
            canSendUpdateData = false;
        }
    }

    public void setNeedUpdateTerminal(boolean needUpdateTerminal) {
        this.needUpdateTerminal = needUpdateTerminal;
        breakLoop = needUpdateTerminal;
    }

    public void setOtaUpdatePath(String otaUpdatePath) {
        this.otaUpdatePath = otaUpdatePath;
        Log.e(TAG, "setOtaUpdatePath <---------> otaUpdatePath= " + this.otaUpdatePath);
    }

    public void setSleepMsTime(int sleep_ms) {
        P2831UpdateUtils.sleep_ms = sleep_ms;
    }

    public void setStartUpgradeDelayTime(int startUpgradeDelay) {
        P2831UpdateUtils.startUpgradeDelay = startUpgradeDelay;
    }

    /**
     * Blocks the caller for startUpgradeDelay; an empty path or unread file returns silently, a
     * missing file throws.
     */
    public void startUpdateBlinkMe(String path) {
        needUpdateTerminal = false;
        Log.e(TAG, "startUpdateBlinkMe: -------------->start BlinkMe ota");
        if (path == null || TextUtils.isEmpty(path)) {
            return;
        }

        File updateFirmwareFile = new File(path);
        if (!updateFirmwareFile.exists()) {
            throw new RuntimeException("firmware file must exist can join update flow");
        }
        setOtaUpdatePath(path);
        byte[] data = FileUtils.getBytesByFile(path);
        if (data == null) return;

        // 63 bytes leaves one byte per 64-byte half for the 0x41 marker.
        byte[][] dataSlice = FileUtils.sliceBytes(data, 63);
        blockingCFDLinkData(true);
        soakBle.setConnectionIntervalHigh();
        try {
            Thread.sleep(startUpgradeDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        soakBle.clearBleQueue();
        writeUpdateFirmwareToBlinkMe(dataSlice, sleep_ms);
    }
}
