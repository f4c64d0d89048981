/*
 * Talks to a USB device in 64-byte frames over the bulk endpoints of interface 0. init opens and
 * claims the device, then starts a background reader coroutine and a status poll that runs once a
 * second. Each setter sends a [0x55, 0x40, command, value] frame. The reader decodes replies by
 * their head bytes and passes them to registered DeviceDataInterface listeners or to the
 * IUpdateProgress callback. For firmware, tx1/tx2/rxOtaUpdate or mcuUpdate stop the poll and send
 * a 0x55 0x55 command, while sendOtaFwData and sendMcuFwData stream a file in chunks headed by
 * 0x41. Device replies pause, resume or end a transfer by changing shared flags and cancelling
 * otaJob or mcuJob; detached() stops the reader, poll and transfer jobs and closes the connection.
 */
package com.valvolia.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Log
import com.valvolia.device.utils.CFDLHexUtil
import com.valvolia.device.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every launch in this singleton passes Dispatchers.IO, so MainScope supplies only the parent job,
 * and all state below is shared by callers and the IO coroutines.
 */
object B3pHidManager : CoroutineScope by MainScope() {

    /**
     * The reader sets this on every received packet, whatever its content, and
     * startHeartbeatMonitor clears it each second when it finds it set.
     */
    var isHeartbeatReceived = false


    /**
     * Callbacks run on the thread that raised the event: the IO reader thread for version and
     * status data, the caller of init for onConnected, and the caller of detached for
     * onDisConnected.
     */
    interface DeviceDataInterface {
        fun onConnected(name: String)
        fun callDeviceVersion(version: String, fw1: String, fw2: String, fw3: String)
        fun onDisConnected()
        fun sysInfo(bytes: ByteArray)
    }

    private val TAG = "B3pHidManager"
    val deviceVid = 1


    val devicePidTx = 93
    val devicePidRx = 94
    val b3pMcu = 95
    /**
     * init fills the connection state below and detached clears it; sendToUsb and sendPackage do
     * nothing while mHidUsbDevice is null, and sendToUsb also does nothing while mDeviceConnection
     * is null.
     */
    private var mHidUsbDevice: UsbDevice? = null
    private var mInterface: UsbInterface? = null
    internal var mDeviceConnection: UsbDeviceConnection? = null
    private var manager: UsbManager? = null
    private var readJob: Job? = null
    private var pollJob: Job? = null
    internal var otaJob: Job? = null
    internal var mcuJob: Job? = null
    private var sendJob: Job? = null

    /**
     * Keeps the reader loop condition true; detached clears it, and successful bulk sends and
     * update result packets set it again.
     */
    var hasInterrupt = true
    /**
     * Keeps the one-second status poll going; detached clears it, as do each firmware start
     * command and the success and final-result replies.
     */
    var needInterrupt = true
    /**
     * The device sets this with 0x55 0x60 0xFF, and 0x55 0x60 0x00 or any result packet clears it;
     * sendOtaFwData waits while it is true.
     */
    internal var isPauseSend = false
    internal var progressAndResult: IUpdateProgress? = null
    private val deviceDataListeners = CopyOnWriteArrayList<DeviceDataInterface>()
    /**
     * Counts failed claim attempts for claimInterface; init resets it around each claim.
     */
    private var reTryClaimInterface = 0
    private var usbEpOut: UsbEndpoint? = null
    internal var usbEpIn: UsbEndpoint? = null
    internal val listFwtByteArray = ArrayList<ByteArray>()
    /**
     * nextPack is reset to 0 when an OTA transfer starts and by update result packets;
     * totalPackages holds the count from whichever of sendOtaFwData or sendMcuFwData last set it.
     */
    internal var nextPack = 0
    internal var totalPackages = 0
    /**
     * Frame layout: 0x55 head, 16-bit big-endian length equal to 1 + payload size, the factor, the
     * payload, then a checksum. For factor 0x20 and payload [0x01] the result is 55 00 02 20 01
     * DD.
     */
    private fun buildDataPacket(
        factor: Byte, payload: ByteArray
    ): ByteArray? {
        val length = 1 + payload.size
        val headerBytes = byteArrayOf(length.toByte(), factor)
        val dataCombined = headerBytes + payload
        // The checksum covers only the low length byte, the factor and the payload, not the 0x55
        // head.
        val checksum = calculateChecksum(*dataCombined)
        val buffer = ByteBuffer.allocate(5 + payload.size)
        buffer.put(0x55.toByte())// PackageHead 1
        buffer.putShort(length.toShort()) // LengthFactor 2

        //描述因子
        buffer.put(factor) // factor 1
        buffer.put(payload)
        buffer.put(checksum) // CS 1
        // verifyChecksum also adds the high length byte, which is 0 below 256, so the check
        // passes. At length 256 or more that byte is nonzero, the sums differ and the method
        // returns null.
        return if (verifyChecksum(buffer.array())) buffer.array() else null
    }

   /**
    * Puts one endpoint into usbEpIn or usbEpOut according to its direction; init calls it for
    * indexes 0 and 1.
    */
   private  fun determineEndpointDirection(iface: UsbInterface, index: Int) {
        val usbEp = iface.getEndpoint(index)
        when (usbEp.direction) {
            UsbConstants.USB_DIR_IN -> usbEpIn = usbEp
            UsbConstants.USB_DIR_OUT -> usbEpOut = usbEp
        }
    }

   private fun claimInterface() {
        Log.d(TAG, "claimInterface")
        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it. On success the reader starts.
        if (mDeviceConnection!!.claimInterface(mInterface, true)) {
            if (mDeviceConnection != null && mHidUsbDevice != null) {
                readFromUsb()
            }
        } else {
            // Retries by recursion, with no pause, while the counter is at most 120. That is 122
            // attempts in all; after them the connection is closed and nulled, which init then
            // checks.
            if (reTryClaimInterface <= 120) {
                reTryClaimInterface++
                claimInterface()
            } else {
                mDeviceConnection!!.close()
                mDeviceConnection = null
            }
        }
    }

   private  fun readFromUsb() {
        mDeviceConnection ?: return

        readJob?.cancel()
        readJob = this.launch(Dispatchers.IO) {
            // One buffer and one UsbRequest are reused for every read; each read takes at most the
            // IN endpoint's maxPacketSize bytes.
            val packageSize = usbEpIn!!.maxPacketSize
            val readBuffer = ByteBuffer.allocate(packageSize)
            val request = UsbRequest()
            while (hasInterrupt) {
                mDeviceConnection ?: return@launch
                request.initialize(mDeviceConnection, usbEpIn)
                readBuffer.clear()
                request.queue(readBuffer, packageSize)
                // requestWait returns whichever queued request finished on the connection, so the
                // comparison confirms it is this read before the buffer is decoded.
                if (mDeviceConnection?.requestWait() == request) {
                    val bytes = readBuffer.array()
                    isHeartbeatReceived = true // 收到任何消息都算心跳
                    Log.i(TAG, "收到数据 ${CFDLHexUtil.formatHexString(bytes, true)}")

                    // Each check below runs on its own, so a packet that matches several patterns
                    // fires each of those branches. Status replies echo the command at index 3,
                    // and the sysInfo payload is everything from index 4 to the end of the buffer.
                    if (bytes[0].toInt() == 0x55 && bytes[3].toInt() == 0x10) {
                        forEachListenersForSafety(
                            EventHid.OnSysInfo,
                            bytes.copyOfRange(4, bytes.size)
                        )
                    }

                    // Version replies carry bytes 4 to 7, which are passed in order as version,
                    // fw1, fw2 and fw3.
                    if (bytes[0].toInt() == 0x55 && bytes[3].toInt() == 0x15) {
                        // A byte of 0xFF gives an empty string. Any other value gives its tens
                        // digit, a dot, and the units digit zero-padded to two places, so 23 gives
                        // "2.03".
                        val v1 = if (Integer.toHexString(bytes[4].toInt() and 0xFF)
                                .equals("ff")
                        ) "" else "${bytes[4].div(10)}".plus(".").plus(
                            "${bytes[4].rem(10)}".padStart(
                                2,
                                '0'
                            )
                        )
                        val v2 = if (Integer.toHexString(bytes[5].toInt() and 0xFF)
                                .equals("ff")
                        ) "" else "${bytes[5].div(10)}".plus(".").plus(
                            "${bytes[5].rem(10)}".padStart(
                                2,
                                '0'
                            )
                        )
                        val v3 = if (Integer.toHexString(bytes[6].toInt() and 0xFF)
                                .equals("ff")
                        ) "" else "${bytes[6].div(10)}".plus(".").plus(
                            "${bytes[6].rem(10)}".padStart(
                                2,
                                '0'
                            )
                        )
                        val v4 = if (Integer.toHexString(bytes[7].toInt() and 0xFF)
                                .equals("ff")
                        ) "" else "${bytes[7].div(10)}".plus(".").plus(
                            "${bytes[7].rem(10)}".padStart(
                                2,
                                '0'
                            )
                        )
                        forEachListenersForSafety(
                            EventHid.OnCallDeviceVersion,
                            v1, v2, v3, v4
                        )
                    }

                    // Reply 0x55 0x02 0x00 cancels the OTA sender and reports readyFail; it leaves
                    // the polling and pause flags unchanged.
                    if (bytes[0].toInt() == 0x55 && bytes[1].toInt() == 0x02 && bytes[2].toInt() == 0x00) {
                        otaJob?.cancel()
                        /**发送失败*/
                        this@B3pHidManager.progressAndResult?.readyFail()
                    }

                    // Success also ends the status poll and clears any pause before calling
                    // readySuccess.
                    if (bytes[0].toInt() == 0x55 && bytes[1].toInt() == 0x02 && bytes[2].toInt() == 0x01) {
                        needInterrupt = false
                        isPauseSend = false
                        otaJob?.cancel()
                        /**发送成功*/
                        this@B3pHidManager.progressAndResult?.readySuccess()
                    }
                    // Resume: 0x55 0x60 0x00 releases the wait loop in sendOtaFwData and asks the
                    // callback for data.
                    if (bytes[0].toInt() == 0x55 && bytes[1].toInt() == 0x60 && bytes[2].toInt() == 0x00){
                        isPauseSend = false
                        this@B3pHidManager.progressAndResult?.requestData()
                    }
                    // The byte is masked because 0xFF reads as -1 from a signed Byte, so comparing
                    // toInt() with 0xFF directly would never match.
                    if (bytes[0].toInt() == 0x55 && bytes[1].toInt() == 0x60 && (bytes[2].toInt() and 0xFF) == 0xFF) {
                        Log.d(TAG, "readFromUsb: isPauseSend")
                        isPauseSend = true
                        this@B3pHidManager.progressAndResult?.pauseSendData()
                    }
                    // Final update result: cancels both senders, clears the pause, resets
                    // nextPack, keeps the reader flag set, stops polling and reports success. The
                    // failure branch below does the same before calling updateFail.
                    if (bytes[0].toInt() == 0x55 && bytes[1].toInt() == 0x01 && bytes[2].toInt() == 0x01) {
                        mcuJob?.cancel()
                        isPauseSend = false
                        otaJob?.cancel()
                        hasInterrupt = true
                        needInterrupt = false
                        nextPack = 0
                        /**更新成功*/
                        this@B3pHidManager.progressAndResult?.updateSuccess()
                    }
                    //升级失败
                    if (bytes[0].toInt() == 0x55 && bytes[1].toInt() == 0x01 && bytes[2].toInt() == 0x00) {
                        mcuJob?.cancel()
                        otaJob?.cancel()
                        isPauseSend = false
                        hasInterrupt = true
                        needInterrupt = false
                        nextPack = 0
                        /**更新失败*/
                        this@B3pHidManager.progressAndResult?.updateFail()
                    }
                }
                // Each pass initializes the request anew, so it is closed before the next one.
                request.close()
            }
        }
    }

    /**
     * 获取sn回调
     */
    fun getSn() {
        sendDataToUsb(
            0x16
        )
    }

    /**
     * 获取系统状态信息 循环 每1秒
     */
    fun getSysInfo() {
        // startCountDown calls this every second; the reply goes through the 0x10 branch of
        // readFromUsb and reaches listeners through sysInfo.
        sendDataToUsb(
            0x10
        )
    }

    /**
     * 获取版本信息
     */
    fun getVersion() {
        // The 0x15 branch of readFromUsb decodes the reply into four version strings.
        sendDataToUsb(
            0x15
        )
    }


    /**
     * 待机时间设置
     */
    fun setBackTime(time: Int) {
        // Every setter narrows its Int with toByte(), which keeps only the low 8 bits:
        // setBackTime(300) sends 0x2C, and -1 sends 0xFF.
        sendDataToUsb(
            0x20,
            time.toByte()
        )
    }

    /**
     * 背景灯亮度设置
     */
    fun setBackBrightness(bri: Int) {
        sendDataToUsb(
            0x21,
            bri.toByte()
        )
    }

    /**
     * 摄像头输入设置
     */
    fun setCameraSwitch(camera: Int) {
        sendDataToUsb(
            0x22,
            camera.toByte()
        )
    }

    /**对码模式设置*/
    fun setPairModel() {
        sendDataToUsb(0x1F)
    }

    /**恢复出厂设置*/
    fun setResetFactory() {
        sendDataToUsb(0x23)
    }

    /**
     * AutoGaina设置
     */
    fun setAutoGain(gain: Int) {
        sendDataToUsb(
            0x1D,
            gain.toByte()
        )
    }

    /**
     * limiter设置
     */
    fun setLimiter(limiter: Int) {
        sendDataToUsb(
            0x1D,
            limiter.toByte()
        )
    }

    fun setTxLightBri(lightBri: Int) {
        sendDataToUsb(
            0x24,
            lightBri.toByte()
        )
    }

    /**
     * LowCut设置
     */
    fun setLowCut(cut: Int) {
        sendDataToUsb(
            0x1A,
            cut.toByte()
        )
    }

    /**
     * Mic噪声门限设置
     */
    fun setRxNoise(noise: Int) {
        sendDataToUsb(
            0x13,
            noise.toByte()
        )
    }


    /**
     * 频道信道切换
     */
    fun setChannel(channel: Int) {
        sendDataToUsb(
            0x1C,
            channel.toByte()
        )
    }


    /**
     * 语言设置
     */
    fun setLanguage(language: Int) {
        sendDataToUsb(
            0x1E,
            language.toByte()
        )
    }


    /**
     * tx1 OutGain设置
     */
    fun setTx1OutGain(outGain: Int) {
        sendDataToUsb(
            0x11,
            outGain.toByte()
        )
    }

    /**
     * tx1 EQ设置
     */
    fun setTx1Eq(eq: Int) {
        sendDataToUsb(
            0x1B,
            eq.toByte()
        )
    }

    /**
     * tx1 静音设置
     */
    fun setTx1Mute(mute: Int) {
        sendDataToUsb(
            0x17,
            mute.toByte()
        )
    }


    /**
     * tx2 OutGain设置
     */
    fun setTx2OutGain(outGain: Int) {
        sendDataToUsb(
            0x12,
            outGain.toByte()
        )
    }

    /**
     * tx2 EQ设置
     */
    fun setTx2Eq(eq: Int) {
        sendDataToUsb(
            0x25,
            eq.toByte()
        )
    }

    /**
     * tx2 静音设置
     */
    fun setTx2Mute(mute: Int) {
        sendDataToUsb(
            0x18,
            mute.toByte()
        )
    }

    /**
     * 输出Gain设置
     */
    fun setOutGain(outGain: Int) {
        sendDataToUsb(
            0x19,
            outGain.toByte()
        )
    }


    /**
     * 断开即释放
     */
    fun detached() {
        // The loop flags are cleared before the jobs are cancelled and the connection closed.
        // Listeners are told last; the OnDisConnection branch never reads the argument 0.
        hasInterrupt = false
        needInterrupt = false
        readJob?.cancel()
        pollJob?.cancel()
        otaJob?.cancel()
        mcuJob?.cancel()
        mHidUsbDevice = null
        mDeviceConnection?.close()
        mDeviceConnection = null
        forEachListenersForSafety(EventHid.OnDisConnection, 0)
    }

    /**
     * Only one callback is held, so a new call replaces the previous one.
     */
    fun setProgressResultCallBack(progressAndResult: IUpdateProgress) {
        this.progressAndResult = progressAndResult
    }


    /**
     * 发射器输出 开or关
     */
    fun setOutPlay(play: Int) {
        sendDataToUsb(
            0x14,
            play.toByte()
        )
    }

    fun init(context: Context, usbDevice: UsbDevice) {
        // The device already open stays as it is; detached() releases it.
        if (usbDevice == mHidUsbDevice && mDeviceConnection != null) return
        // Both loop flags are raised again so that a fresh reader and a fresh poll can run for the
        // new device.
        hasInterrupt = true
        needInterrupt = true
        manager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
        mHidUsbDevice = usbDevice
        if (usbDevice.interfaceCount > 0) {
            mInterface = mHidUsbDevice!!.getInterface(0)
        }
        mInterface ?: return
        // Two endpoints are required because reads use usbEpIn and every send uses usbEpOut.
        if (mInterface!!.endpointCount < 2) {
            return
        }
        determineEndpointDirection(mInterface!!, 0)
        determineEndpointDirection(mInterface!!, 1)
        /**
         * 先判断一下有没有权限
         * 没有的话去申请
         */
        if (mInterface != null) {
            // Without permission this call only asks for it and returns. The device is opened only
            // by a later init call made once the permission is granted.
            if (!manager!!.hasPermission(mHidUsbDevice)) {
                // The user's answer comes back as a broadcast with this action; FLAG_IMMUTABLE
                // keeps the receiver from changing the intent.
                val permissionIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent("com.valvolia.device.USB_PERMISSION"),
                    PendingIntent.FLAG_IMMUTABLE
                )
                manager!!.requestPermission(mHidUsbDevice, permissionIntent)
            } else {
                mDeviceConnection = manager!!.openDevice(mHidUsbDevice)
                if (mDeviceConnection == null) {
                    Log.d(TAG, "init: mDeviceConnection is null--------->")
                    return
                }
                // Resetting before the claim gives each init the full set of retries; resetting
                // after leaves no spent count behind.
                reTryClaimInterface = 0
                claimInterface()
                reTryClaimInterface = 0
                // A claim that failed every retry has closed the connection.
                mDeviceConnection ?: return
                // productName is nullable; toString() on null gives the text "null", so listeners
                // always get a String.
                forEachListenersForSafety(EventHid.OnConnection, mHidUsbDevice?.productName.toString())
                // Polling starts only after a successful claim has started the reader, so the 0x10
                // replies have a consumer.
                startCountDown()
            }
        }
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so listeners may register or unregister
     * during dispatch without a ConcurrentModificationException. Arguments are cast by position
     * for each event, so a caller that passes a wrong type or too few values gets a
     * ClassCastException or an ArrayIndexOutOfBoundsException.
     */
    internal fun forEachListenersForSafety(
        event: EventHid, vararg args: Any
    ) {
        Log.d(TAG, "forEachListenersForSafety size:" + deviceDataListeners.size + ";event:" + event.name)

        if (deviceDataListeners.size > 0) {
            for (listener in deviceDataListeners) {
                if (listener != null) {
                    when (event) {
                        EventHid.OnConnection -> listener.onConnected(args[0] as String)
                        EventHid.OnCallDeviceVersion -> listener.callDeviceVersion(
                            args[0] as String, args[1] as String, args[2] as String,
                            args[3] as String
                        )

                        EventHid.OnSysInfo -> listener.sysInfo(args[0] as ByteArray)
                        EventHid.OnDisConnection -> listener.onDisConnected()

                        else -> {}
                    }
                }
            }
        }
    }


    /**
     * Chooses which listener method forEachListenersForSafety calls and how it reads its
     * arguments.
     */
    enum class EventHid { OnConnection, OnDisConnection, OnCallDeviceVersion, OnSysInfo }

    /**
     * Builds the fixed 64-byte command frame: 0x55 0x40 head, command at index 2, value at index 3
     * and zeros after; no checksum is added.
     */
    fun sendDataToUsb(command: Byte, data: Byte = 0) {
        val packet = ByteArray(64) { 0 }
        packet[0] = 0x55 // PackageHead
        packet[1] = 0x40 // PackageHead
        packet[2] = command
        packet[3] = data
        sendToUsb(packet)
    }

    /**
     * Runs on the caller's thread and blocks in bulkTransfer, where a timeout of 0 means no limit;
     * the byte count it returns is discarded.
     */
    internal fun sendToUsb(packet: ByteArray) {
        mHidUsbDevice ?: return
        mDeviceConnection ?: return
        Log.i(TAG, "发送数据------> ${CFDLHexUtil.formatHexString(packet, true)}")
        mDeviceConnection?.bulkTransfer(usbEpOut, packet, packet.size, 0)
    }

    /**
     * Duplicates are allowed: a listener added twice gets each event twice, and one remove call
     * drops only one copy.
     */
    fun registerDeviceDataInterface(listener: DeviceDataInterface) {
        deviceDataListeners.add(listener)
        Log.d(
            TAG, "registerDeviceDataInterface size:" + deviceDataListeners.size + ":"
                    + listener
        )
    }

    fun unRegisterHidListener(listener: DeviceDataInterface) {
        Log.d(
            TAG, "unRegisterHidListener  size:" + deviceDataListeners.size + ":"
                    + listener
        )
        deviceDataListeners.remove(listener)
    }


    /**
     * Each byte becomes hex without zero padding, so [0x01, 0xAB] gives "1ab"; null or empty input
     * gives an empty string.
     */
    private fun formatSN(bytes: ByteArray?): String {
        if (bytes == null || bytes.isEmpty()) return ""
        val sb = StringBuilder()
        for (aByte in bytes) {
            sb.append(Integer.toHexString(aByte.toInt() and 0xFF))
        }
        return sb.toString().trim { it <= ' ' }
    }
    /**
     * Streams a firmware file as 64-byte frames after a 2 s wait. The loop is paused by
     * isPauseSend and ended by cancelling otaJob, which the reader does on result packets.
     */
    fun sendOtaFwData(firmwarePath: String, isHexFile: Boolean = false) {
        otaJob?.cancel()
        otaJob = this.launch(Dispatchers.IO) {
            // The 2 s wait comes before the file is read; cancelling otaJob during it sends nothing.
            delay(2000)
            val firmwareData = readFirmwareFile(firmwarePath) ?: return@launch

            listFwtByteArray.clear()
            nextPack = 0
            // 63 data bytes plus the 0x41 head fill one frame. A 130-byte file gives (130 + 62) /
            // 63 = 3 packets of 63, 63 and 4 bytes, and createPackage zero-pads the last one.
            val packageSize = 63
            totalPackages = (firmwareData.size + packageSize - 1) / packageSize

            // An empty file gives totalPackages 0, so nothing is sent.
            for (index in 0 until totalPackages) {
                val offset = index * packageSize

                val endOffset = minOf(offset + packageSize, firmwareData.size)
                val packet =
                    createPackage(firmwareData.sliceArray(offset until endOffset))


                if (packet.size >= 64) {

                    // Polls in 100 ms steps; delay throws on cancellation, so a cancelled otaJob
                    // leaves this wait.
                    while (isPauseSend) {
                        delay(100)
                    }
                    // isActive skips the send when the job was cancelled between suspension
                    // points.
                    if (isActive) sendPackage(packet, index, totalPackages)

                } else {
                    val newPacket = Arrays.copyOf(packet, 64) // Fill with zeros if necessary

                    if (isActive) sendPackage(newPacket, index, totalPackages)

                }
            }
        }
    }

    /**
     * Returns the byte that brings the sum of all bytes to 0 modulo 256: bytes summing to 176 give
     * -176, which toByte turns into 0x50.
     */
    fun calculateMcuChecksum(packet: ByteArray): Byte {
        var checksum = 0
        for (byte in packet) {
            checksum += byte.toInt() and 0xFF
        }
        return (0 - checksum % 256).toByte()
    }

    /**
     * Skips the 0x55 head and the last byte, then compares the last byte with the checksum of what
     * remains.
     */
    private fun verifyChecksum(packet: ByteArray): Boolean {
        val lastByte = packet.last()
        // 去掉包头和校验位后再计算校验和
        val dataBytesWithoutCS = packet.drop(1).dropLast(1).toByteArray()
        return lastByte == calculateChecksum(*dataBytesWithoutCS)
    }

    /**
     * Uses the same sum as calculateMcuChecksum: 0x02, 0x20 and 0x01 sum to 35 and give 0xDD.
     */
    private fun calculateChecksum(vararg data: Byte): Byte {
        var sum = 0
        for (b in data) {
            sum += b.toInt() and 0xFF
        }
        return (0 - (sum % 256)).toByte()
    }

    /**
     * Progress counts the packets before this one, index / total × 100 truncated: with 3 packets
     * the reports are 0, 33 and 66.
     */
    private fun sendPackage(packet: ByteArray, index: Int, totalPackages: Int, isMcu: Boolean = false) {
        if (totalPackages <= 0) return

        mHidUsbDevice ?: return
        Log.d(TAG, "发送第${index}包 :${CFDLHexUtil.formatHexString(packet, true)}")
        val sent = this.mDeviceConnection?.bulkTransfer(
            usbEpOut, packet, packet.size, 0
        )
        // bulkTransfer returns the byte count, or a negative value on failure; a failed packet
        // reports nothing and does not stop the caller's loop.
        if (sent != null && sent > 0) {
            hasInterrupt = true
            val progress = 100 * (index.toDouble() / totalPackages)
            this.progressAndResult?.updateProgress(progress.toInt())
            Log.d(TAG, "发送成功，进度 :${progress.toInt()}")
        }
    }

    /**
     * Reads the whole file into memory. A missing or unreadable file, or any exception while
     * reading, gives null, and both senders then return without sending.
     */
    internal fun readFirmwareFile(filePath: String): ByteArray? {
        try {
            val file = File(filePath)
            return if (file.exists() && file.canRead()) {
                file.readBytes()
            } else {
                LogUtil.d("B3pHidManager", "readFirmwareFile: 文件不存在")
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The flag is checked before each wait, so clearing needInterrupt during a delay still lets
     * one more 0x10 request go out. Cancelling first keeps one poller per call chain.
     */
    fun startCountDown() {
        pollJob?.cancel()
        pollJob = launch(Dispatchers.IO) {
            while (needInterrupt) {
                delay(1000)
                getSysInfo()
            }
        }
    }

    /**心跳检测*/
    fun startHeartbeatMonitor() {
        // withTimeout cancels the block after 6000 ms with a TimeoutCancellationException, which
        // the catch logs; the loop has no exit of its own and clears the flag at most once a
        // second until then. The job is not stored, so detached does not cancel it.
        launch(Dispatchers.IO) {
            try {
                withTimeout(6000) {
                    while (true) {
                        if (isHeartbeatReceived) {
                            Log.d(TAG, "startHeartbeatMonitor: 收到心跳")
                            isHeartbeatReceived = false // 重置为false等待下个周期
                        }
                        delay(1000)
                    }
                }

            } catch (e: Exception) {
                Log.d(TAG, "startHeartbeatMonitor: 没有心跳")
            }

        }
    }

    /**
     * Each 62-byte chunk becomes 0x41, the chunk and a checksum, 64 bytes in all. A 130-byte file
     * gives chunks of 62, 62 and 6, and the last packet of 8 bytes is rebuilt below.
     */
    fun sendMcuFwData(firmwarePath: String) {
        mcuJob?.cancel()
        mcuJob = this.launch(Dispatchers.IO) {
            delay(2000)
            val firmwareData = readFirmwareFile(firmwarePath) ?: return@launch
            val packageSize = 62
            totalPackages = (firmwareData.size + packageSize - 1) / packageSize
            for (i in 0 until totalPackages) {
                val packet =
                    createMcuPacket(
                        firmwareData.sliceArray(
                            i * packageSize until minOf(
                                (i + 1) * packageSize, firmwareData.size
                            )
                        )
                    )
                // The short last packet is stretched to 64 bytes, with its checksum moved to index
                // 63 and zeros in between; zeros add nothing to the sum, so the checksum still
                // matches. For a 6-byte chunk: head at 0, data at 1 to 6, zeros at 7 to 62,
                // checksum at 63.
                if (packet.size < 64) {
                    val lastByte = packet.last() // 获取最后一个字节
                    val withoutLastByte = packet.dropLast(1).toByteArray() // 新数组，取除最后一个字节之外的所有字节
                    val newArray = ByteArray(64) // 创建一个长度为 64 的新数组，并初始化为 0
                    // 拷贝 withoutLastByte 到 newArray 的前 n-1 个字节
                    System.arraycopy(
                        withoutLastByte,
                        0,
                        newArray,
                        0,
                        withoutLastByte.size
                    )

                    newArray[63] = lastByte
                    if (isActive) sendPackage(newArray, i, totalPackages)
                } else {
                    // Full packets wait 20 ms before each send; this loop does not check
                    // isPauseSend.
                    delay(20)
                    if (isActive) sendPackage(packet, i, totalPackages)
                }
            }
        }
    }

    fun mcuUpdate(firmwarePath: String) {
        launch(Dispatchers.IO) {
            // Stops the status poll before the 5 s wait so no 0x10 requests are sent alongside the
            // update command.
            needInterrupt = false
            delay(5000)
            val firmwareData = this@B3pHidManager.readFirmwareFile(firmwarePath)
            //这里要根据传进来的字节数组长度算包数
            val packets = if (firmwareData != null) (firmwareData.size + 61) / 62 else 0
            val command = ByteArray(64) { 0 }
            command[0] = 0x55.toByte()
            command[1] = 0x55.toByte()
            command[2] = 0x03.toByte()
            //将int拆分成高八位和低8位
            val high = (packets shr 8 and 0xFF).toByte()
            val low = (packets and 0xFF).toByte()

            command[3] = high
            command[4] = low

            // The checksum covers all 64 bytes while bytes 5 to 8 are still zero: 0x55 + 0x55 +
            // 0x03 + 0x00 + 0x03 = 176 gives 0x50.
            val appFwCPCS: Byte = calculateMcuChecksum(command)

            // toInt() sign-extends the checksum byte, so bytes 5 to 7 are 0x00 when it is below
            // 0x80 and 0xFF otherwise; byte 8 holds the checksum itself.
            command[5] = (appFwCPCS.toInt() shr 24 and 0xFF).toByte()
            command[6] = (appFwCPCS.toInt() shr 16 and 0xFF).toByte()
            command[7] = (appFwCPCS.toInt() shr 8 and 0xFF).toByte()
            command[8] = appFwCPCS

            sendToUsb(command)
        }
    }

    /**
     * The frame is 0x41, the chunk, then a checksum that also counts the 0x41, so the whole frame
     * sums to 0 modulo 256. The length is chunk size plus 2, and callers pad anything shorter than
     * 64.
     */
    internal fun createMcuPacket(packet: ByteArray): ByteArray {
        // 计算校验和
        val cs = mcuCalculateChecksum(packet)

        // 添加头部
        var newPacket = byteArrayOf(0x41.toByte()) + packet

        // 添加校验和
        newPacket += cs
        return newPacket
    }

    /**
     * Starting at 0x41 folds the head byte into the sum: for chunk [0x01] the sum is 66 and the
     * checksum is 0xBE.
     */
    private fun mcuCalculateChecksum(data: ByteArray): Byte {
        var checksum = 0x41
        for (byte in data) {
            checksum += byte.toInt() and 0xFF
        }
        return (0 - checksum % 256).toByte()
    }

    /**
     * The payload must be at most 63 bytes or arraycopy throws; shorter payloads leave zeros after
     * them, and no checksum is written.
     */
    internal fun createPackage(payloadData: ByteArray): ByteArray {
        val packet = ByteArray(64) { 0 }

        packet[0] = 0x41 // Start byte

        System.arraycopy(payloadData, 0, packet, 1, payloadData.size)

        return packet
    }

    /**
     * Cancels the OTA sender, stops polling, waits 5 s, then sends 0x55 0x55 0x01. The launched
     * job is not stored, so cancelling otaJob or calling detached does not stop it, and sendToUsb
     * drops the command if the device is gone by then.
     */
    fun tx1OtaUpdate() {
        otaJob?.cancel()
        launch(Dispatchers.IO) {
            needInterrupt = false
            delay(5000)
            val command = ByteArray(64) { 0 }
            command[0] = 0x55.toByte()
            command[1] = 0x55.toByte()
            command[2] = 0x01.toByte()
            sendToUsb(command)
        }
    }

    /**
     * Same sequence as tx1OtaUpdate, with 0x02 as the third byte.
     */
    fun tx2OtaUpdate() {
        otaJob?.cancel()
        launch(Dispatchers.IO) {
            needInterrupt = false
            delay(5000)
            val command = ByteArray(64) { 0 }
            command[0] = 0x55.toByte()
            command[1] = 0x55.toByte()
            command[2] = 0x02.toByte()
            sendToUsb(command)
        }
    }

    /**
     * Same sequence as tx1OtaUpdate, with 0x00 as the third byte.
     */
    fun rxOtaUpdate() {
        otaJob?.cancel()
        launch(Dispatchers.IO) {
            needInterrupt = false
            delay(5000)
            val command = ByteArray(64) { 0 }
            command[0] = 0x55.toByte()
            command[1] = 0x55.toByte()
            command[2] = 0x00.toByte()
            sendToUsb(command)
        }
    }
}
