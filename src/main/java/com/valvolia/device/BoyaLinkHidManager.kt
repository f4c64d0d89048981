/*
 * Drives one USB HID device, picked by vendor and product id. It opens the device, claims
 * interface 0 and runs a background reader that parses 64-byte reply packets and passes them to
 * registered DeviceDataInterface listeners. Commands are written into a shared buffer and sent by
 * bulk transfer on endpoint 1. sendToUsbManager clears readingState, which gates a once-a-second
 * status poll, and reply handlers or enableReading set it back. A firmware update reads a file,
 * slices it and streams packets from a separate executor, reporting to DeviceUpdateProgress
 * callbacks and failing after 10 s with no packet written. init registers the attach, permission
 * and detach receiver and must come before any command; onDestroy releases the device and
 * unregisters the receiver.
 */
package com.valvolia.device

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.valvolia.device.utils.FileUtils

import java.io.File
import java.nio.ByteBuffer
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

import kotlin.experimental.and

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used as a process-wide singleton through instance. Delegating CoroutineScope to MainScope makes
 * every launch here (startCountDown, enableReading) run on the main thread.
 */
class BoyaLinkHidManager : CoroutineScope by MainScope() {
    private var manager: UsbManager? = null
    private var mContext: Context? = null
    private var mInterface: UsbInterface? = null
    /**
     * Set from endpoint 0 of interface 0; the reader queues its requests on it.
     */
    private var usbEpIn: UsbEndpoint? = null
    private var mDeviceConnection: UsbDeviceConnection? = null
    /**
     * Set from endpoint 1 of interface 0; every bulkTransfer in this class writes here.
     */
    private var usbEpOut: UsbEndpoint? = null
    /**
     * initUsbData does nothing while this and mDeviceConnection are both non-null; releaseDevice
     * clears both.
     */
    private var mHidUsbDevice: UsbDevice? = null
    /**
     * The write loop sets this before each firmware packet, and sendToUsb clears it after
     * bulkTransfer returns, so the next packet waits for the previous transfer. If sendToUsb
     * returns early because the device is gone, it stays true and the loop idles until its 10 s
     * timeout.
     */
    private var needInterrupt:Boolean = false
    /**
     * Set by the reader from packets whose byte 1 is 0x60, true when byte 2 is non-zero. While
     * true, the firmware loop sends nothing, but its 10 s timeout keeps counting.
     */
    var isDelayStatus:Boolean = false

    /**
     * Time of the last mute or noise-reduction setting. sendRollDataToUsbManager drops status
     * polls made within 1000 ms of it.
     */
    private var recordingSetTimes:Long = 0
    /**
     * Dispatch iterates a snapshot of this list, so listeners may be added or removed from other
     * threads during a dispatch.
     */
    private val deviceDataListeners = CopyOnWriteArrayList<DeviceDataInterface>()

    private var deviceList: HashMap<String, UsbDevice>? = null
    var hasConnect = false
    /**
     * This is one shared 64-byte command buffer. Each command rewrites only its leading bytes, and
     * the rest keep whatever an earlier command left. For example, getBTConnected writes bytes 0
     * to 4, so byte 5 still holds the previous command's value. The commands that fill and send it
     * are synchronized, because the status timer sends from its own thread.
     */
    private var baseSendBytes = ByteArray(64) {
        0.toByte()
    }

    /**
     * Created and registered by init; onDestroy unregisters it.
     */
    var deviceConnectReceiver: DeviceConnectReceiver? = null
    /**
     * Replaced by each startCountDown; its thread calls getAllStatus.
     */
    var timer:Timer? = null

    companion object {
        private const val TAG = "BoyaLinkHidManager"
        const val HidVid = 0x2F05
        const val HidPid = 0x1394
        const val HidPidTx = 0x1393
        const val deviceVid = 0x02
        const val devicePidRx = 0x13
        const val devicePidTx = 0x12

        var isHidDevice = false
        /**
         * Lives in the companion, so it is shared by all instances. Being single-threaded, it runs
         * one firmware write loop at a time, and a second update queues behind the first.
         */
        private val updateService = Executors.newSingleThreadExecutor()
        /**
         * init may replace this. Both the permission PendingIntent and the receiver's filter read
         * it, so they always carry the same action.
         */
        private var ACTION_USB_PERMISSION = "com.valvolia.device.USB_PERMISSION"

        /**
         * Gate for the status poll. sendToUsbManager and sendEnterUpdate clear it; reply handlers
         * in readFromUsb and enableReading set it again. It lives in the companion, so all
         * instances share it.
         */
        var readingState = true

        val instance: BoyaLinkHidManager
            get() = BoyaLinkHidManagerHolder.INSTANCE

        /**
         * INSTANCE is built the first time instance is read, when the holder object is
         * initialised.
         */
        object BoyaLinkHidManagerHolder {
            @SuppressLint("StaticFieldLeak")
            val INSTANCE: BoyaLinkHidManager = BoyaLinkHidManager()
        }
    }

    /**
     * With force set to true, the claim may detach a kernel driver bound to the interface. A
     * failed claim recurses until reTryClaimInterface passes 120: starting from 0, that gives 122
     * attempts (counter 0 to 121) before the connection is closed and nulled. initUsbData checks
     * for that null afterwards.
     */
    private fun claimInterface() {
        Log.d(TAG, "claimInterface")

        if (mDeviceConnection!!.claimInterface(mInterface, true)) {
            if (mDeviceConnection == null || mHidUsbDevice == null) {
                return
            }
            readFromUsb()
        } else if (reTryClaimInterface <= 120) {
            reTryClaimInterface++
            claimInterface()
        } else {
            mDeviceConnection!!.close()
            mDeviceConnection = null
        }
    }

    /**
     * Listeners run on the caller's thread: the reader executor, the main thread from the
     * receiver, or the update executor. Each event expects the argument types cast below, for
     * example three Strings for OnCallDeviceVersion; a wrong type throws ClassCastException.
     */
    private fun forEachListenersForSafety(event: EventHid, vararg objects: Any?) {
        Log.d(TAG, "forEachListenersForSafety size:${deviceDataListeners.size};event:${event.name}")
        if (deviceDataListeners.size > 0) {
            for (listener in deviceDataListeners) {
                listener?.let {
                    when (event) {
                        EventHid.OnConnection -> {
                            listener.onConnected(objects[0] as String)
                        }

                        EventHid.OnDisConnection -> {
                            listener.onDisConnected()
                        }

                        EventHid.OnCallDeviceConnectNum -> {
                            listener.callDeviceConnectNum(objects[0] as Int)
                        }


                        EventHid.OnCallSnNum -> {
                            listener.callSnNum(objects[0] as String)
                        }
                        EventHid.OnCallReduction -> {
                            listener.callReduction(objects[0] as Int)
                        }
                        EventHid.OnCallSpeaker -> {
                            listener.callSpeaker(objects[0] as Int)
                        }
                        EventHid.OnCallDeviceVersion -> {
                            listener.callDeviceVersion((objects[0] as String), (objects[1] as String),(objects[2] as String))
                        }
                        EventHid.OnCallDeviceUpdateReady -> {
                            listener.callDeviceUpdateReady(objects[0] as Int)
                        }
                        EventHid.OnCallDeviceUpdateStatus -> {
                            listener.callDeviceUpdateStatus(objects[0] as Int)
                        }
                        EventHid.OnSendDeviceUpdateData -> {
                            listener.sendDeviceUpdateData(objects[0] as ByteArray)
                        }
                        EventHid.OnCallDeviceAllStatus -> {
                            listener.callDeviceAllStatus(objects[0] as ByteArray)
                        }


                        else -> {

                        }
                    }

                }
            }
        }
    }

    /**
     * Lower-case two-digit hex per byte; for example {0x05, 0xAB} with addSpace gives "05 ab",
     * with the trailing space trimmed. Null or empty input returns null.
     */
    private fun formatHexString(
        buffer: ByteArray?, addSpace: Boolean
    ): String? {
        if (buffer == null || buffer.isEmpty()) {
            return null
        }
        val sb = StringBuilder()
        for (byte in buffer) {
            var str = Integer.toHexString(byte.toInt() and 0xFF)
            if (str.length == 1) {
                // 补0
                str = "0$str"
            }
            sb.append(str)
            if (addSpace) {
                sb.append(" ")
            }
        }
        return sb.toString().trim { it <= ' ' }
    }

    /**
     * Unlike formatHexString, bytes are not zero-padded, so {0x05, 0xAB} gives "5ab" and {0x50,
     * 0xAB} gives "50ab". Null or empty input returns "".
     */
    private fun formatSN(
        buffer: ByteArray?
    ): String {
        if (buffer == null || buffer.isEmpty()) {
            return ""
        }
        val sb = StringBuilder()
        for (byte in buffer) {
            var str = Integer.toHexString(byte.toInt() and 0xFF)
            sb.append(str)
        }
        return sb.toString().trim { it <= ' ' }
    }

    /**
     * Called from init and again from the receiver on attach or on the permission broadcast. With
     * permission, it opens the device, claims it, starts the reader and timer, and sends
     * OnConnection. Without permission, it requests it once; the reply broadcast brings the code
     * back here.
     */
    private fun initUsbData() {
        // The device already open stays as it is; its detach releases it.
        if (mHidUsbDevice != null && mDeviceConnection != null) return
        reTryClaimInterface = 0
        manager = mContext!!.getSystemService(Context.USB_SERVICE) as UsbManager
        deviceList = manager!!.deviceList
        if (deviceList != null && deviceList!!.size != 0) {
            for (device in deviceList!!.values) {
                Log.e(TAG, "initUsbData: VendorId= " + device.vendorId + " ProductId= " + device.productId)
                // Only the first device matching both HidVid and HidPid is bound; the others are
                // ignored.
                if (device.vendorId == HidVid) {
                    if (device.productId == HidPid) {
                        mHidUsbDevice = device
                        break
                    }
                }
            }
            if (mHidUsbDevice == null) {
                return
            }
            if (mHidUsbDevice!!.interfaceCount > 0) {
                mInterface = mHidUsbDevice!!.getInterface(0)
            }
            // An interface with fewer than two endpoints leaves the device bound but never opened.
            if (mInterface!!.endpointCount < 2) {
                return
            }
            if (mInterface!!.getEndpoint(1) != null) {
                usbEpOut = mInterface!!.getEndpoint(1)
            }

            if (mInterface!!.getEndpoint(0) != null) {
                usbEpIn = mInterface!!.getEndpoint(0)
            }

            if (mInterface != null && manager!!.hasPermission(mHidUsbDevice)) {
                mDeviceConnection = manager!!.openDevice(mHidUsbDevice)
                if (mDeviceConnection == null) {
                    Log.e(TAG, "initUsbData: mDeviceConnection is null--------->")
                    return
                }
                // The counter is zeroed around claimInterface so that each open gets the full
                // number of retries.
                reTryClaimInterface = 0
                claimInterface()
                reTryClaimInterface = 0
                // A claim that failed every retry has closed the connection.
                mDeviceConnection ?: return

                // Set true so the timer started just below polls right away.
                readingState = true

                if (deviceDataListeners != null) {
                    // productName is nullable; toString turns a null name into the text "null".
                    forEachListenersForSafety(EventHid.OnConnection, mHidUsbDevice?.productName.toString())
                }

                startCountDown()

            } else if (!isRequestPermission) {
                val intent = Intent(ACTION_USB_PERMISSION)
                val mPermissionIntent = PendingIntent.getBroadcast(
                    mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE
                )
                manager!!.requestPermission(mHidUsbDevice, mPermissionIntent)
                isRequestPermission = true
            }
        }
    }

    /**
     * JvmOverloads gives Java callers a one-argument init that uses the current
     * ACTION_USB_PERMISSION.
     */
    @JvmOverloads
    fun init(
        context: Context, filterMark: String = ACTION_USB_PERMISSION
    ) {
        mContext = context
        isRequestPermission = false
        ACTION_USB_PERMISSION = filterMark
        val filter = IntentFilter(filterMark)
        deviceConnectReceiver = DeviceConnectReceiver()
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")

        // From API 34, a context-registered receiver needs an export flag; this one is registered
        // as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) context.registerReceiver(
            deviceConnectReceiver,
            filter,
            Context.RECEIVER_EXPORTED
        )
        else context.registerReceiver(deviceConnectReceiver, filter)
        initUsbData()

        Log.i(TAG, "BoYaLink init")

        // Clears bytes that earlier commands left behind, since each command rewrites only its
        // leading bytes.
        for (i in 0 until 64){
            baseSendBytes[i] = 0
        }
    }


    /**
     * 获取实时状态
     */
    @Synchronized
    fun getAllStatus(){
        // Runs on the timer thread. It is sent through sendRollDataToUsbManager, which leaves
        // readingState as it is and drops the poll within 1 s of a mute or noise setting. A reply
        // with byte 3 equal to 0x10 reaches listeners as OnCallDeviceAllStatus.
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x01.toByte()
        baseSendBytes[3] = 0x10.toByte()
        baseSendBytes[4] = 0x00.toByte()
        baseSendBytes[5] = 0x00.toByte()
        sendRollDataToUsbManager(baseSendBytes)
    }

    /**
     * 获取Sn
     */
    @Synchronized
    fun getSNnum(){
        // The reply carries the same byte 3 (0x16); the reader turns it into OnCallSnNum.
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x01.toByte()
        baseSendBytes[3] = 0x16.toByte()
        baseSendBytes[4] = 0x00.toByte()
        baseSendBytes[5] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * 蓝牙连接个数获取
     */
    @Synchronized
    fun getBTConnected(){
        // The reader matches the reply on byte 1 being 0x59 and passes byte 2 as the connection
        // count.
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x59.toByte()
        baseSendBytes[2] = 0x00.toByte()
        baseSendBytes[3] = 0x00.toByte()
        baseSendBytes[4] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * 获取固件版本
     */
    @Synchronized
    fun getFWVersion(index: Int){
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x5E.toByte()
        // toByte keeps only the low 8 bits, so an index of 257 is sent as 1.
        baseSendBytes[2] = index.toByte()
        baseSendBytes[3] = 0x03.toByte()
        baseSendBytes[4] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
        // No reply handler turns status polling back on after this command.
        enableReading()
    }

    /**
     * 获取 主 从tx1 tx2 版本
     */
    @Synchronized
    fun getVersion(){
        // A reply with byte 3 equal to 0x15 is decoded into the master, TX1 and TX2 version
        // strings.
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x01.toByte()
        baseSendBytes[3] = 0x15.toByte()
        baseSendBytes[4] = 0x00.toByte()
        baseSendBytes[5] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * 进入升级状态
     */
    @Synchronized
    fun sendEnterUpdate(index: Int) {
        // Polling stops here, and the handlers for update-ready (byte 1 0x02) and update-status
        // (byte 1 0x01) leave it off. It comes back only through another reply handler or
        // enableReading.
        readingState = false
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x55.toByte()
        baseSendBytes[2] = index.toByte()
        baseSendBytes[3] = 0x00.toByte()
        baseSendBytes[4] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
    }

    /**
     *  主从设备重启
     */
    @Synchronized
    fun sendReStartDevice(index: Int) {
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x52.toByte()
        baseSendBytes[2] = index.toByte()
        baseSendBytes[3] = 0x00.toByte()
        baseSendBytes[4] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
        // No reply handler turns status polling back on after this command.
        enableReading()
    }

    /**
     * 设置TX1增益
     */
    @Synchronized
    fun setTx1Gain( index: Int) {
        // The reply with byte 3 equal to 0x11 (or 0x12 for TX2) restores polling through
        // enableReading; no listener is called.
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x02.toByte()
        baseSendBytes[3] = 0x11.toByte()
        baseSendBytes[4] = index.toByte()
        baseSendBytes[5] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * 设置TX2增益
     */
    @Synchronized
    fun setTx2Gain(index: Int) {
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x02.toByte()
        baseSendBytes[3] = 0x12.toByte()
        baseSendBytes[4] = index.toByte()
        baseSendBytes[5] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * TX1 静音
     */
    @Synchronized
    fun setTx1MuteMode(index: Int) {
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x02.toByte()
        baseSendBytes[3] = 0x17.toByte()
        baseSendBytes[4] = index.toByte()
        baseSendBytes[5] = 0x00.toByte()
        // Stamped before sending, so status polls in the next second are dropped while this
        // setting is pending.
        recordingSetTimes = System.currentTimeMillis()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * TX2 静音
     */
    @Synchronized
    fun setTx2MuteMode(index: Int) {
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x02.toByte()
        baseSendBytes[3] = 0x18.toByte()
        baseSendBytes[4] = index.toByte()
        baseSendBytes[5] = 0x00.toByte()
        recordingSetTimes = System.currentTimeMillis()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * 降噪开关
     */
    @Synchronized
    fun setReductionNoise(index: Int) {
        // The 0x13 reply reports byte 4 through OnCallReduction as a signed value; for example,
        // 0xFF arrives as -1.
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x02.toByte()
        baseSendBytes[3] = 0x13.toByte()
        baseSendBytes[4] = index.toByte()
        baseSendBytes[5] = 0x00.toByte()
        recordingSetTimes = System.currentTimeMillis()
        sendToUsbManager(baseSendBytes)
    }

    /**
     * 音频输出
     */
    @Synchronized
    fun setOutAudioMode(index: Int) {
        // The 0x14 reply calls OnCallSpeaker and turns polling back on at once, without the 100 ms
        // delay.
        baseSendBytes[0] = 0x55.toByte()
        baseSendBytes[1] = 0x40.toByte()
        baseSendBytes[2] = 0x02.toByte()
        baseSendBytes[3] = 0x14.toByte()
        baseSendBytes[4] = index.toByte()
        baseSendBytes[5] = 0x00.toByte()
        sendToUsbManager(baseSendBytes)
    }

    var filePath: String = ""
    /**
     * Progress is (index + 1) / totalSliceSize, formatted with at most two fraction digits. For
     * example, index 0 of 3 gives "0.33". The value never reads "1": onFinish marks completion.
     */
    fun getSliceDataByIndex(index: Int, totalSliceSize: Int) {
        Log.e(TAG, "getSliceDataByIndex-->index= $index totalSliceSize= $totalSliceSize")
        if (index == 0) {
            for (onProgressCallBack in onProgressCallBacks) {
                onProgressCallBack.onStart()
            }
        }
        nf.maximumFractionDigits  = 2
        for (onProgressCallBack in onProgressCallBacks) {
            // For the last slice, (index + 1) equals totalSliceSize, so the ratio is exactly 100
            // and "0.99" is always sent.
            if (index == totalSliceSize - 1) {
                onProgressCallBack.onDeviceUpdateProgress(
                    index, totalSliceSize, if ((((index + 1) * 1.0) / totalSliceSize*100).toInt()==100) "0.99" else nf.format(((index * 1.0 +1) / totalSliceSize))
                )
            } else {
                // A ratio that rounds up, such as 999 of 1000 (0.999), would format as "1"; it is
                // reported as "0.99" instead.
                if (nf.format(((index * 1.0 +1) / totalSliceSize))=="1"){
                    onProgressCallBack.onDeviceUpdateProgress(
                        index,totalSliceSize,"0.99"
                    )
                }else{
                    onProgressCallBack.onDeviceUpdateProgress(
                        index, totalSliceSize, nf.format(((index * 1.0 +1) / totalSliceSize))
                    )
                }
            }

        }
        Log.e(TAG, "getSliceDataByIndex: ------------index= $index totalSliceSize= $totalSliceSize")
    }

    /**
     * Submits the read loop to the single-thread executorService. A second call queues behind a
     * loop that is still running.
     */
    private fun readFromUsb() {
        Log.d(TAG, "readFromUsb")
        hasInterrupt = true
        if (mDeviceConnection == null) {
            return
        }

        executorService.execute {
            val usbEpIn = this.usbEpIn!!
            val length = usbEpIn.maxPacketSize

            // The buffer is sized to the endpoint's max packet size, and only packets of exactly
            // 64 bytes are parsed below.
            val buffer = ByteBuffer.allocate(length)
            val usbRequest = UsbRequest()
            // The request is re-initialised, queued and closed on every pass. The loop ends only
            // after hasInterrupt turns false and the pending requestWait has returned, or once the
            // connection is released.
            while (hasInterrupt) {
                mDeviceConnection ?: break
                usbRequest.initialize(mDeviceConnection, this.usbEpIn)
                buffer.clear()
                usbRequest.queue(buffer, length)
                // requestWait blocks until some queued request completes; the buffer is used only
                // when the completed request is this one.
                if (mDeviceConnection?.requestWait() == usbRequest) {
                    val readByteBuffer = buffer.array()
                    if (readByteBuffer.size == 64){
                        // Packets with byte 1 equal to 0x60 arrive often enough that they are left
                        // out of the log.
                        if (readByteBuffer[1] != 0x60.toByte()){
                            Log.i(TAG, "收到数据---> $readingState; ${formatHexString(readByteBuffer, true)}")
                        }

                        // Replies are matched on byte 3 using the same codes the commands put in
                        // byte 3. The checks are independent, so a packet that satisfies several
                        // of them fires each handler.
                        if (readByteBuffer[0]==0x55.toByte()&& readByteBuffer[3]==0x10.toByte()){
                            forEachListenersForSafety(EventHid.OnCallDeviceAllStatus,readByteBuffer)
                        }

                        //TX1 TX2 增益回调
                        if (readByteBuffer[0]==0x55.toByte() && (readByteBuffer[3]==0x11.toByte() || readByteBuffer[3]==0x12.toByte())){
                            enableReading()
                        }

                        //获取到降噪
                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[3]==0x13.toByte() ){
                            forEachListenersForSafety(EventHid.OnCallReduction, (readByteBuffer[4].toInt()))
                            enableReading()
                        }

                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[3]==0x14.toByte() ){
                            forEachListenersForSafety(EventHid.OnCallSpeaker, (readByteBuffer[4].toInt()))
                            readingState = true
                        }

                        // TX1 TX2 mute 开关回调
                        if (readByteBuffer[0]==0x55.toByte() && (readByteBuffer[3]==0x17.toByte() || readByteBuffer[3]==0x18.toByte())){
                            enableReading()
                        }

                        //获取版本信息
                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[3]==0x15.toByte()){
                            // Byte 4 splits into nibbles, high nibble before the dot and low
                            // nibble zero-padded to two digits. For example, 0x12 gives "1.02" and
                            // 0x1A gives "1.10".
                            var master = "${(readByteBuffer[4].toInt()  and 0xff) shr 4}." +((readByteBuffer[4] and 0x0F) .toByte().let {if (it>9)  "$it" else ("0${it.toInt()}") })
                            var slaveTx1 = ""
                            var slaveTx2 = ""
                            // A TX byte of 0xFF leaves that version as an empty string, while the
                            // master version is always decoded.
                            if (Integer.toHexString(readByteBuffer[5].toInt() and 0xFF)!="ff"){
                                slaveTx1 = "${(readByteBuffer[5].toInt()  and 0xff) shr 4}." +((readByteBuffer[5] and 0x0F).toByte().let {if (it>9)  "$it" else ("0${it.toInt()}") })
                            }
                            if (Integer.toHexString(readByteBuffer[6].toInt() and 0xFF)!= "ff"){
                                slaveTx2 = "${(readByteBuffer[6].toInt()  and 0xff) shr 4}." +((readByteBuffer[6] and 0x0F).toByte().let {if (it>9)  "$it" else ("0${it.toInt()}") })
                            }
                            forEachListenersForSafety(EventHid.OnCallDeviceVersion, master,slaveTx1,slaveTx2)
                            /*
                             * 无论master存在还是不存在都回调
                             */
                            readingState = true
                        }

                        //获取SN
                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[3]==0x16.toByte()){
                            // Byte 2 gives the SN length, and the end is clamped to the packet.
                            // For example, 8 gives bytes 4 to 11, and a negative byte such as 0xF0
                            // (-16) clamps to 4, giving an empty SN "".
                            val snEnd = (readByteBuffer[2] + 4).coerceIn(4, readByteBuffer.size)
                            var snBytes =  readByteBuffer.copyOfRange(4, snEnd)
                            var snStr =  formatSN(snBytes)
                            forEachListenersForSafety(EventHid.OnCallSnNum,snStr)
                            readingState = true
                        }

                        //连接BT蓝牙个数回调
                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[1]==0x59.toByte()  ){
                            forEachListenersForSafety(EventHid.OnCallDeviceConnectNum, (readByteBuffer[2].toInt()))
                            readingState = true
                        }

                        //回调进入升级准备完成
                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[1]==0x02.toByte() ){
                            // Byte 2 is passed as a signed Int, for example 0x80 arrives as -128;
                            // readingState is left unchanged.
                            forEachListenersForSafety(EventHid.OnCallDeviceUpdateReady, (readByteBuffer[2].toInt()))
                        }

                        //回调升级状态
                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[1]==0x01.toByte() ){
                            forEachListenersForSafety(EventHid.OnCallDeviceUpdateStatus, (readByteBuffer[2].toInt()))
                        }

                        //延时状态回调
                        if (readByteBuffer[0]==0x55.toByte() && readByteBuffer[1]==0x60.toByte() ){
                            // Any non-zero byte 2 counts as true; only 0x00 clears it.
                            isDelayStatus = (readByteBuffer[2].toInt()!=0x00)
                        }

                    }
                }
                // Each pass initializes the request anew, so it is closed before the next one.
                usbRequest.close()
            }
        }
    }

    /**
     * Used only by the timer's getAllStatus. It neither clears readingState nor reports to
     * listeners, and it skips sending within 1000 ms of a setting; for example, a poll 400 ms
     * after setTx1MuteMode is dropped.
     */
    private fun sendRollDataToUsbManager(sendBytes: ByteArray?) {
        if (mHidUsbDevice == null) {
            return
        }

        if (mDeviceConnection == null) {
            return
        }
        Log.e(TAG, "sendRollDataToUsb-> " + formatHexString(sendBytes, true))
        if (sendBytes == null) {
            return
        }
        if (System.currentTimeMillis()-recordingSetTimes<1000){
            Log.e(TAG,"间隔小于1s recordingSetTimes："+recordingSetTimes+"；"+System.currentTimeMillis())
            return
        }
        val len = mDeviceConnection!!.bulkTransfer(
            usbEpOut, sendBytes, sendBytes.size, 100
        )
        Log.e(TAG, "sendRollDataToUsb-----> send len= $len")
    }

    /**
     * Sends firmware packets only. A transfer of 0 or more bytes counts as written: it clears
     * isNeedReWrite and reports the packet through OnSendDeviceUpdateData. A negative result sets
     * isNeedReWrite, so the loop sends the same index again.
     */
    private fun sendToUsb(sendBytes: ByteArray?) {
        if (mHidUsbDevice == null) {
            return
        }

        if (mDeviceConnection == null) {
            return
        }
        this.sendBytes = sendBytes
        Log.e(TAG, "sendToUsb-> " + formatHexString(sendBytes, true))
        if (sendBytes == null) {
            return
        }
        val len = mDeviceConnection!!.bulkTransfer(
            usbEpOut, sendBytes, sendBytes.size, 100
        )
        Log.e(TAG, "sendToUsb-----> send len= $len")
        if (len >= 0) {
            needInterrupt = false
            isNeedReWrite = false
            forEachListenersForSafety(EventHid.OnSendDeviceUpdateData,sendBytes)
        } else {
            needInterrupt = false
            isNeedReWrite = true
        }

    }

    /**
     * Sends every command except the status poll. It clears readingState first, so the timer stays
     * quiet until the matching reply handler or enableReading sets it again.
     */
    private fun sendToUsbManager(sendBytes: ByteArray?) {
        if (mHidUsbDevice == null) {
            return
        }

        if (mDeviceConnection == null) {
            return
        }
        readingState = false
        Log.e(TAG, "sendToUsb-> " + formatHexString(sendBytes, true))
        if (sendBytes == null) {
            return
        }
        // The 100 ms timeout bounds how long the synchronized caller holds the lock.
        val len = mDeviceConnection!!.bulkTransfer(
            usbEpOut, sendBytes, sendBytes.size, 100
        )
        Log.e(TAG, "sendToUsb-----> send len= $len")
    }

    private val onProgressCallBacks = CopyOnWriteArrayList<DeviceUpdateProgress>()
    /**
     * Runs the USB read loop, separately from the firmware write loop.
     */
    private val executorService = Executors.newSingleThreadExecutor()

    /**
     * Progress is a String from a locale-dependent NumberFormat, so its decimal separator follows
     * the device locale.
     */
    interface DeviceUpdateProgress {
        fun onStart()
        fun onFinish()
        /**
         * @param index
         * @param totalSize
         * @param progress 0-1 0.1 -> 10%, 0.8 -> 80%
         */
        fun onDeviceUpdateProgress(index: Int, totalSize: Int, progress: String)
        fun onFail()
    }

    /**
     * Starts true and is set by each sendToUsb result; the write loop advances the index only when
     * it is false.
     */
    private var isNeedReWrite = true

    /**
     * 升级写入固件到BTwo Device
     *
     * @param byteArrays The byte arrays is already slice source by [FileUtils.sliceBytes]
     */
    private fun writeUpdateFirmwareToBTwoDevice(byteArrays: Array<ByteArray>?) {
        // Runs on updateService. Each pass sends the next slice when the previous transfer has
        // returned and isDelayStatus is false. A successful write advances the index and restarts
        // the 10 s window. Running past the last slice calls onFinish; a window that expires first
        // calls onFail.
        if (byteArrays == null) {
            Log.e(TAG, "writeUpdateFirmwareToBlinkMe null == source.........")
            return
        }
        updateService.execute {
            // 10秒内没有成功写入下一包则判定失败
            var startMilliTime = System.currentTimeMillis()
            var index = 0
            while (true){
                if (System.currentTimeMillis() - startMilliTime <= 10000L) {
                    if (index < byteArrays.size) {
                        if (index < byteArrays.size && !needInterrupt) {
                            if (!isDelayStatus){
                                needInterrupt = true
                                // Packet layout: byte 0 is 0x41, followed by the slice, and bytes
                                // after it stay zero. A 63-byte slice fills the packet exactly.
                                var sendBytes = ByteArray(64)
                                sendBytes[0] = 0x41
                                System.arraycopy(byteArrays[index], 0, sendBytes, 1, byteArrays[index].size)
                                sendToUsb(sendBytes)
                                // Progress is reported even for a packet whose transfer failed and
                                // will be resent.
                                getSliceDataByIndex(index, byteArrays.size)
                                if (isNeedReWrite.not()){
                                    startMilliTime = System.currentTimeMillis()
                                    index++
                                }
                            }
                        }
                    } else {
                        onProgressCallBacks.forEach {
                            it.onFinish()
                        }
                        break
                    }
                }else{
                    onProgressCallBacks.forEach {
                        it.onFail()
                    }
                    break
                }
            }
        }
    }

    fun addOnProgressCallback(onProgressCallback: DeviceUpdateProgress) {
        onProgressCallBacks.add(onProgressCallback)
    }


    fun registerDeviceDataInterface(listener: DeviceDataInterface) {
        deviceDataListeners.add(listener)
        Log.d(TAG, "registerDeviceDataInterface size:${deviceDataListeners.size}:${listener}")
    }

    fun unRegisterHidListener(listener: DeviceDataInterface) {
        Log.d(TAG, "unRegisterHidListener  size:${deviceDataListeners.size}:$listener")
        deviceDataListeners.remove(listener)
    }

    /**
     * A null or empty path, or a file that cannot be read into bytes, returns without starting an
     * update. A missing file throws RuntimeException.
     */
    fun startUpdateBTwoDevice(path: String?) {
        if (path == null || TextUtils.isEmpty(path)) {
            return
        }
        val file = File(path)
        if (file.exists().not()) {
            throw RuntimeException("firmware file must exist can join update flow")
        }
        val bytes: ByteArray? = FileUtils.getBytesByFile(path)
        if (bytes == null) {
            return
        }
        // Slices of 63 bytes leave room for the 0x41 lead byte in each 64-byte packet.
        val byteArrays: Array<ByteArray>? = FileUtils.sliceBytes(bytes, 63)

        writeUpdateFirmwareToBTwoDevice(byteArrays)
    }

    /**
     * Callbacks arrive on whichever thread dispatches the event, often the USB reader thread
     * rather than the main thread.
     */
    interface DeviceDataInterface {
        fun callDeviceConnectNum(connectNum: Int)
        fun callSnNum(sn: String)
        fun onConnected(message: String)
        fun onDisConnected()
        fun callReduction(reduction: Int?)
        fun callSpeaker(speaker: Int?)
        fun callDeviceVersion(master: String, slaveTx1: String,slaveTx2: String)
        fun callDeviceUpdateReady(status: Int)
        fun callDeviceUpdateStatus(status: Int)
        fun sendDeviceUpdateData(data: ByteArray)
        fun callDeviceAllStatus(status: ByteArray)
    }




    enum class EventHid {
        OnConnection,
        OnDisConnection,
        OnCallDeviceConnectNum,
        OnCallSnNum,
        OnCallReduction,
        OnCallSpeaker,
        OnCallDeviceVersion,
        OnCallDeviceUpdateReady,
        OnCallDeviceUpdateStatus,
        OnSendDeviceUpdateData,
        OnCallDeviceAllStatus
    }


    /**
     * The reader loop runs while this is true; readFromUsb sets it and releaseDevice clears it.
     */
    var hasInterrupt = true
    private var isRequestPermission = false

    private var reTryClaimInterface = 0

    private var sendBytes: ByteArray? = null

    /**
     * Reacts only to the permission action and the attach and detach actions that init added to
     * its filter.
     */
    inner class DeviceConnectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An attach of any device leads to a new scan; it returns early while a device is
            // already bound and open.
            if (intent.action == "android.hardware.usb.action.USB_DEVICE_ATTACHED" || intent.action == ACTION_USB_PERMISSION) {
                initUsbData()
            } else if (intent.action == "android.hardware.usb.action.USB_DEVICE_DETACHED") {
                // The detach of the bound device stops the reader loop and the status timer,
                // releases its connection and sends OnDisConnection.
                if (mHidUsbDevice != null && mHidUsbDevice == intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)) {
                    isRequestPermission = false
                    releaseDevice()
                    if (deviceDataListeners != null) {
                        forEachListenersForSafety(EventHid.OnDisConnection,0)
                    }
                }
            }
        }
    }

    /**
     * Uses the default locale. getSliceDataByIndex sets two fraction digits before each use.
     */
    private val nf =NumberFormat.getNumberInstance()

    fun startCountDown() {
        // Each call replaces the Timer in the field. Status is polled every 1 s, after a 1 s
        // delay, and only while readingState is true.
        launch {
            // A timer from an earlier setup stops before the new one starts.
            timer?.cancel()
            // The second argument makes the timer thread non-daemon, so it keeps running until
            // cancel.
            timer = Timer("", false)
            timer?.schedule(object :TimerTask(){
                override fun run() {
                    Log.d(TAG, "getAllStatus ："+readingState)
                    if (readingState ){
                        getAllStatus();
                    }
                }
            },1000,1000)
        }
    }

    /**
     * Cancelling leaves the field set; a later startCountDown cancels it again, which has no
     * further effect.
     */
    fun stopTimer(){
        timer?.cancel()
    }

    /**
     * 延时100ms后恢复读取状态
     */
    fun enableReading(){
        launch {
            delay(100)
            readingState = true
        }
    }


    /**
     * Stops the status timer and the reader loop and releases the bound device's connection; a
     * later init opens the device again.
     */
    private fun releaseDevice() {
        stopTimer()
        hasInterrupt = false
        // The interface is released before the connection is closed, and the fields are nulled
        // last, so a later initUsbData opens the device again.
        mDeviceConnection?.releaseInterface(mInterface)
        mDeviceConnection?.close()
        mDeviceConnection = null
        mHidUsbDevice = null
    }

    /**
     * Call once per init; it releases the device even when none is bound, then unregisters the
     * receiver that init registered.
     */
    fun onDestroy() {
        releaseDevice()
        if (mContext != null) {
            mContext!!.unregisterReceiver(deviceConnectReceiver)
        }
    }


}
