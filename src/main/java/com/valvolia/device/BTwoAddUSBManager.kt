/*
 * Binds one USB device, chosen by a fixed vendor and product id, and sends it 64-byte command and
 * firmware packets over a bulk OUT endpoint. A background reader parses the device's 64-byte
 * replies. A broadcast receiver registered by init drives binding: attach and permission
 * broadcasts run initUsbData, which opens the device, claims interface 0 and starts
 * runReadFromUsb, and the bound device's detach calls releaseDevice. Firmware writers run on a
 * static single-thread executor and coordinate with sendToUsb through needInterrupt and
 * isNeedReWrite, and with the reader through isDelayStatus. init must run first, because it stores
 * the Context that initUsbData dereferences.
 */
package com.valvolia.device

import com.valvolia.device.utils.FileUtils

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

import java.io.File
import java.nio.ByteBuffer
import java.text.NumberFormat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The private constructor leaves the holder object as the only creator, so one process-wide
 * instance is reached through getInstance.
 */
class BTwoAddUSBManager private constructor() {

    /**
     * Keeps the reader loop running; readFromUsb sets it, releaseDevice clears it, and
     * setHasInterrupt exposes it to callers.
     */
    private var hasInterrupt = true
    private var hasConnect = false
    /**
     * Set after one permission request so later attach broadcasts don't ask again; init and the
     * bound device's detach clear it.
     */
    private var isRequestPermission = false
    /**
     * Holds the last packet handed to sendToUsb.
     */
    private var sendBytes: ByteArray? = null
    private var manager: UsbManager? = null
    private var mDeviceConnection: UsbDeviceConnection? = null
    companion object {
        private const val TAG = "BTwoAddUSBManager"
        /**
         * A var because init replaces it with filterMark; the intent filter and the permission
         * PendingIntent both read it, so they match.
         */
        private var ACTION_USB_PERMISSION = "com.valvolia.device.USB_PERMISSION"
        /**
         * Lives in the companion, so it is shared by every instance and firmware writes queue and
         * run one at a time on a single thread.
         */
        private val updateService = Executors.newSingleThreadExecutor()

        /**
         * Runs on executorService until hasInterrupt goes false or the connection is dropped, and
         * listeners are called on this worker thread. Each reply is matched by its first two
         * bytes. Parsing needs a 64-byte backing array, so it happens only when the IN endpoint's
         * max packet size is 64.
         */
        private fun runReadFromUsb(hidManager: BTwoAddUSBManager) {
            val maxPacketSize = hidManager.usbEpIn!!.maxPacketSize
            val byteBuffer = ByteBuffer.allocate(maxPacketSize)
            val usbRequest = UsbRequest()
            while (hidManager.hasInterrupt) {
                // The same UsbRequest and buffer are reused for each read, re-initialized and closed
                // every pass. requestWait blocks, so clearing hasInterrupt takes effect only after
                // the current wait returns; a released connection ends the loop.
                hidManager.mDeviceConnection ?: break
                usbRequest.initialize(hidManager.mDeviceConnection, hidManager.usbEpIn)
                byteBuffer.clear()
                usbRequest.queue(byteBuffer, maxPacketSize)
                if (hidManager.mDeviceConnection?.requestWait() == usbRequest) {
                    // array() gives the whole backing array of maxPacketSize bytes, not only the
                    // bytes received in this transfer.
                    var retArray: ByteArray = byteBuffer.array()
                    Log.i(TAG, "收到数据---> ${formatHexString(retArray,true)}")

                    if (retArray.size == 64) {

                        // Reply to the 0x55 0x59 query sent by getBTConnected; byte 2 is passed on
                        // as a signed Int, so values over 127 arrive negative.
                        if (retArray[0].toInt() == 0x55 && retArray[1].toInt() == 0x59) {
                            val connectNum = retArray[2]
                            if (hidManager.deviceDataListeners!=null){
                                for (item in hidManager.deviceDataListeners) {
                                    item.callDeviceConnectNum(connectNum.toInt())
                                }
                            }

                        }


                        // Reply to getFWVersion. Each version byte becomes its high nibble, a dot,
                        // then the low nibble padded to two digits: 0x12 gives "1.02" and 0x1A
                        // gives "1.10".
                        if (retArray[0].toInt() == 0x55 && retArray[1].toInt() == 0x5e) {

                            val firmWareVersion =
                                ((retArray[2].toInt() and 0x0ff) shr 4)
                                    .toString() + "." + if ((retArray[2].toInt() and 0xf).toByte() > 9
                                ) (retArray[2].toInt() and 0xf).toByte().toString()
                            else
                                "0" + (retArray[2].toInt() and 0xf)

                            // A protocol or hardware byte of 0xff yields an empty string instead
                            // of a version; the firmware byte has no such case.
                            val protocolVersion = if (Integer.toHexString(retArray[3].toInt() and 0xff)== "ff") ""
                            else {
                                ((retArray[3].toInt() and 0x0ff) shr 4)
                                    .toString() + "." + if ((retArray[3].toInt() and 0xf).toByte() > 9
                                ) (retArray[3].toInt() and 0xf).toByte().toString()
                            else
                                "0" + (retArray[3].toInt() and 0xf)
                            }
                            val hardwareVersion = if (Integer.toHexString(retArray[4].toInt() and 0xff)== "ff") ""
                            else {
                                ((retArray[4].toInt() and 0x0ff) shr 4)
                                    .toString() + "." + if ((retArray[4].toInt() and 0xf).toByte() > 9
                                ) (retArray[4].toInt() and 0xf).toByte().toString()
                            else
                                "0" + (retArray[4].toInt() and 0xf)
                            }
                            if (hidManager.deviceDataListeners!=null) {
                                for (item in hidManager.deviceDataListeners) {
                                    item.callDeviceVersion(firmWareVersion,protocolVersion,hardwareVersion)
                                }
                            }
                        }
                        // Status replies; byte 2 goes to listeners as a signed Int.
                        if (retArray[0].toInt() == 0x55 && retArray[1].toInt() == 0x02) {
                            val readyStatus = retArray[2]
                            if (hidManager.deviceDataListeners!=null){
                                for (item in hidManager.deviceDataListeners) {
                                    item.callDeviceUpdateReady(readyStatus.toInt())
                                }
                            }

                        }
                        if (retArray[0].toInt() == 0x55 && retArray[1].toInt() == 0x01) {

                            val updateStatus = retArray[2]
                            if (hidManager.deviceDataListeners!=null){
                                for (item in hidManager.deviceDataListeners) {
                                    item.callDeviceUpdateStatus(updateStatus.toInt())
                                }
                            }

                        }
                        // Any nonzero byte 2 sets isDelayStatus, which holds runBTwoDeviceWrite
                        // off sending until a reply with zero arrives.
                        if (retArray[0].toInt() == 0x55 && retArray[1].toInt() == 0x60) {
                            hidManager.isDelayStatus = retArray[2].toInt() != 0x00
                        }
                    }
                }
                // Frees the request; the next pass initializes it again on the current connection.
                usbRequest.close()
            }
        }

        /**
         * Renders bytes as two-digit lowercase hex, so [0x0A, 0xFF] with spaces gives "0a ff". The
         * trim drops the trailing space, and null or empty input returns null.
         */
        fun formatHexString(bytes: ByteArray?, withSpace: Boolean): String? {
            if (bytes == null || bytes.size < 1) {
                return null
            }

            val sb = StringBuilder()
            for (b in bytes) {
                var hex = Integer.toHexString(b.toInt() and 0xFF)

                if (hex.length == 1) {
                    hex = "0" + hex
                }

                sb.append(hex)
                if (withSpace) {
                    sb.append(" ")
                }
            }
            return sb.toString().trim { it <= ' ' }
        }

        /**
         * The holder object is created on first access, so the instance exists only once this is
         * first called.
         */
        fun getInstance(): BTwoAddUSBManager {
            return BTwoAddUSBManagerHolder.INSTANCE
        }

        /**
         * Sends each slice in turn as a 64-byte packet, with byte 0 set to 0x41 and bytes 1..63
         * holding the slice, so a slice longer than 63 bytes makes arraycopy throw. A slice goes
         * out only when needInterrupt is clear and the device has not signalled delay. The
         * 10-second window restarts after each successful slice. If the window lapses, every
         * progress callback gets onFail; after the last slice they get onFinish.
         */
        private fun runBTwoDeviceWrite(
            hidManager: BTwoAddUSBManager,
            sources: Array<ByteArray>
        ) {
            var index = 0
            var windowStart = System.currentTimeMillis()
            while (System.currentTimeMillis() - windowStart <= 10000) {
                if (index < sources.size) {
                    if (index < sources.size && !hidManager.needInterrupt) {
                        if (index < sources.size && !hidManager.isDelayStatus) {
                            // Marks a send in progress; sendToUsb clears it before returning,
                            // whatever the result.
                            hidManager.needInterrupt = true
                            val newSource = ByteArray(64)
                            newSource[0] = 0x41

                            //设置数据【字节1~63：有效数据】
                            System.arraycopy(sources[index], 0, newSource, 1, sources[index].size)
                            hidManager.sendToUsb(newSource)

                            // Progress is reported before the result is checked, so a resent slice
                            // reports the same index again.
                            hidManager.getSliceDataByIndex(index, sources.size)

                            // After a failed transfer the index stays put, and the slice is resent
                            // on a later pass while the window lasts.
                            if (!hidManager.isNeedReWrite) {
                                index += 1
                                windowStart = System.currentTimeMillis()
                                continue
                            }
                        }
                    }
                    continue
                }

                for (item in hidManager.onProgressCallBacks) {
                    item.onFinish()
                }
                return
            }

            for (item in hidManager.onProgressCallBacks) {
                item.onFail()
            }
        }

        /**
         * Sends slices two at a time in 128-byte packets, each 64-byte half starting with 0x41,
         * and sends a last odd slice alone in 64 bytes. The advance-or-retry choice reads
         * isNeedReWrite as the previous send left it: each failure adds one to reTryWriteCount, a
         * success resets it, and the loop ends once the count passes 5. With three slices, slices
         * 0 and 1 go together; on success the index moves to 2 and slice 2 goes alone; on the next
         * success 2+1 >= 3 adds one, and index 3 breaks the loop. No progress callbacks are
         * called.
         */
        private fun runBlinkMeCombineWrite(
            hidManager: BTwoAddUSBManager,
            sources: Array<ByteArray>
        ) {
            var reTryWriteCount = 0
            var sliceIndex = 0
            while (reTryWriteCount <= 5) {
                if (sliceIndex >= sources.size || hidManager.needInterrupt) {
                    continue
                }
                hidManager.needInterrupt = true
                if (!hidManager.isNeedReWrite) {
                    // The index advances past the slices the successful send carried: two, or one
                    // when the last slice went alone.
                    sliceIndex += if (sliceIndex + 1 >= sources.size) {
                        1
                    } else {
                        2
                    }
                    reTryWriteCount = 0
                } else {
                    reTryWriteCount++
                }
                if (sliceIndex >= sources.size) {
                    break
                }

                val nextIndex = sliceIndex + 1
                val newSource: ByteArray = if (nextIndex < sources.size) {
                    val newByteArray = ByteArray(128)
                    newByteArray[0] = 0x41
                    System.arraycopy(sources[sliceIndex], 0, newByteArray, 0x1, sources[sliceIndex].size)
                    // The second half starts at offset 0x40 with its own 0x41 marker, and its
                    // slice fills offsets 0x41 up to 0x7F.
                    newByteArray[0x40] = 0x41
                    System.arraycopy(sources[nextIndex], 0, newByteArray, 0x41, sources[nextIndex].size)
                    newByteArray
                } else {
                    val newByteArray = ByteArray(64)
                    newByteArray[0] = 0x41
                    System.arraycopy(sources[sliceIndex], 0, newByteArray, 0x1, sources[sliceIndex].size)
                    newByteArray
                }
                hidManager.sendToUsb(newSource)
            }
        }

        /**
         * Suppresses the static-Context lint warning; the instance keeps the Context passed to
         * init.
         */
        object BTwoAddUSBManagerHolder {
            @SuppressLint("StaticFieldLeak")
            val INSTANCE = BTwoAddUSBManager()
        }

    }


    //region receiver
    var deviceConnectReceiver: DeviceConnectReceiver? = null
//endregion
    private var reTryClaimInterface:Int=0
    /**
     * CopyOnWriteArrayList lets listeners be added or removed from any thread while the reader
     * thread iterates them.
     */
    private val deviceDataListeners: MutableList<DeviceDataInterface> = CopyOnWriteArrayList()
    private var mHidUsbDevice: UsbDevice? = null
    /**
     * One shared command buffer: each command method overwrites bytes 0..4, leaves bytes 5..63 as
     * init zeroed them, and sends the same array.
     */
    private val baseSendBytes = ByteArray(64)  //设备发送


    /**
     * Per-instance single thread for the reader loop; a second readFromUsb queues behind a loop
     * that is still running.
     */
    private val executorService = Executors.newSingleThreadExecutor()//读数据使用的线程池
    private var mInterface: UsbInterface? = null
    /**
     * Endpoint 1 of interface 0, the target of every bulkTransfer.
     */
    private var usbEpOut: UsbEndpoint? = null
    /**
     * Endpoint 0 of interface 0, read by runReadFromUsb.
     */
    private var usbEpIn: UsbEndpoint? = null
    private var mContext: Context? = null

    private var filePath: String = "";


    private val onProgressCallBacks: MutableList<DeviceUpdateProgress> = CopyOnWriteArrayList()
    /**
     * Reused by getSliceDataByIndex; it formats in the default locale.
     */
    private val nf: NumberFormat = NumberFormat.getNumberInstance()

    /**
     * Starts true; sendToUsb sets it false only when a transfer succeeds, and both writers read it
     * to decide whether to advance.
     */
    private var isNeedReWrite = true
    /**
     * Gate between a writer and sendToUsb: the writer sets it before sending and sendToUsb clears
     * it.
     */
    private var needInterrupt = false
    /**
     * Written by the reader thread from 0x55 0x60 replies and read by runBTwoDeviceWrite on the
     * update thread.
     */
    var isDelayStatus = false

    private var deviceList: HashMap<String, UsbDevice>?=null

    @JvmOverloads
    fun init(context: Context, filterMark: String = ACTION_USB_PERMISSION) {
        this.mContext = context
        isRequestPermission = false
        ACTION_USB_PERMISSION = filterMark
        deviceConnectReceiver = DeviceConnectReceiver()
        val intentFilter = IntentFilter(ACTION_USB_PERMISSION)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(deviceConnectReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(deviceConnectReceiver, intentFilter)
        }
        initUsbData()
        for (i in 0..63) {
            baseSendBytes[i] = 0x00
        }
    }

    /**
     * Requires an open connection. Claims interface 0 with force, which disconnects a kernel
     * driver holding it, and starts the reader on success. A failed claim recurses while
     * reTryClaimInterface counts up to 121 retries, 122 attempts in all; after that the connection
     * is closed and cleared.
     */
    private fun claimInterface() {

        if (mDeviceConnection!!.claimInterface(mInterface, true)) {
            if (mDeviceConnection == null || mHidUsbDevice == null)
                return
            readFromUsb()
        } else {
            if(reTryClaimInterface<=120) {
                reTryClaimInterface++
                claimInterface()
            }else{
                mDeviceConnection!!.close()
                mDeviceConnection = null
            }
        }
    }

    /**
     * Binds the first attached device whose ids match, taking interface 0 with endpoint 0 as IN
     * and endpoint 1 as OUT. With permission it opens, claims and calls onConnected. Without
     * permission it makes a single request, whose result broadcast returns to the receiver and
     * calls this method again. An interface with fewer than two endpoints leaves the device
     * unopened.
     */
    private fun initUsbData() {
        // The device already open stays as it is; its detach releases it.
        if (mHidUsbDevice != null && mDeviceConnection != null) return
        reTryClaimInterface = 0
        manager = mContext!!.getSystemService(Context.USB_SERVICE) as UsbManager
        deviceList = manager!!.deviceList
        if (deviceList!=null) {
            if (deviceList!!.size != 0) {
                val deviceIterator: Iterator<UsbDevice> = deviceList!!.values.iterator()
                while (deviceIterator.hasNext()) {
                    val device = deviceIterator.next()
                    //TODO 在此处添加你需要匹配的设备
                    Log.e(TAG, "initUsbData: VendorId= "+device.vendorId+" ProductId= "+device.productId )
                    if (device.vendorId==4310 && device.productId==18435){
                        mHidUsbDevice=device
                        break
                    }
                }

                if (mHidUsbDevice == null) {
                    return
                }

                //取设备接口，一般只有一个接口，可以用 getInterfaceCount()查看有几个接口
                if (mHidUsbDevice!!.interfaceCount > 0) {
                    mInterface = mHidUsbDevice!!.getInterface(0)
                }
                //枚举接口的端点，一般第二个端点是输出端点
                if (mInterface!!.endpointCount < 2) {
                    return
                }
                if (mInterface!!.getEndpoint(1) != null) {
                    usbEpOut = mInterface!!.getEndpoint(1)
                }
                if (mInterface!!.getEndpoint(0) != null) {
                    usbEpIn = mInterface!!.getEndpoint(0)
                }
                if (mInterface == null) {
                    return
                }

                //如果从监听广播中获得了USB权限之后，就打开连接
                if (manager!!.hasPermission(mHidUsbDevice)) {
                    //有权限，那么打开
                    mDeviceConnection = manager!!.openDevice(mHidUsbDevice)
                    if (mDeviceConnection == null) {
                        Log.e(TAG, "initUsbData: mDeviceConnection is null--------->")
                        return
                    }
                    reTryClaimInterface=0
                    claimInterface()
                    reTryClaimInterface=0
                    // A claim that failed every retry has closed the connection.
                    mDeviceConnection ?: return
                    deviceDataListeners.forEach {
                        // productName may be null, and then listeners receive the text "null".
                        it.onConnected(mHidUsbDevice?.productName.toString())
                    }
                } else {
                    // After a denial, hasPermission stays false and the flag stays set, so no new
                    // request follows until init or a detach of the matched device.
                    if (!isRequestPermission) {
                        val mPermissionIntent =
                            PendingIntent.getBroadcast(
                                mContext, 0,
                                Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE
                            )
                        manager!!.requestPermission(mHidUsbDevice, mPermissionIntent)
                        isRequestPermission = true
                    }
                }

            }
        }


    }

    /**
     * Re-arms hasInterrupt before queuing the loop, so a loop stopped by releaseDevice can run
     * again after a new bind.
     */
    private fun readFromUsb(){
        hasInterrupt = true
        if (mDeviceConnection == null)
            return

        //监听UsbRequest是否有返回数据的子线程
        executorService.execute { runReadFromUsb(this) }
    }

    //USB通信发送option
    private fun sendToUsb(sendBytes: ByteArray) {
        // Until a transfer succeeds the write counts as failed, so a writer never waits on a send
        // that did not go out.
        needInterrupt = false
        isNeedReWrite = true
        if (mHidUsbDevice == null) {
            return
        }
        if (mDeviceConnection == null) {
            return
        }
        this.sendBytes = sendBytes
        Log.e(TAG, "sendToUsb-> " + formatHexString(this.sendBytes,true))
        if (this.sendBytes == null) {
            return
        }
        // Blocks for up to 100 ms; a negative return means the transfer failed or timed out.
        val length = mDeviceConnection!!.bulkTransfer(
            usbEpOut,
            this.sendBytes,
            this.sendBytes!!.size,
            100
        )
        Log.e(TAG, "sendToUsb-----> send len= $length")
        if (length >= 0) {
            needInterrupt = false
            isNeedReWrite = false
            // Listeners see each packet that went out, on the thread that called sendToUsb.
            if (deviceDataListeners!=null) {
                for (item in deviceDataListeners) {
                    item.sendDeviceUpdateData(sendBytes)
                }
            }
        } else {
            needInterrupt = false
            isNeedReWrite = true
        }

    }
    /**
     * Plain command send with the same transfer and timeout as sendToUsb. It leaves the writer
     * flags untouched and notifies no listener, and it only logs the result.
     */
    private fun sendToUsbManager(sendBytes: ByteArray?) {
        if (mHidUsbDevice == null) {
            return
        }
        if (mDeviceConnection == null) {
            return
        }
        Log.e(TAG, "sendToUsb-> " + formatHexString(sendBytes,true))
        if (sendBytes == null) {
            return
        }
        val length = mDeviceConnection!!.bulkTransfer(
            usbEpOut,
            sendBytes,
            sendBytes.size,
            100
        )
        Log.e(TAG, "sendToUsb-----> send len= $length")
    }
    //启动更新的方式为更新device时
    private fun writeUpdateFirmwareToBTwoDevice(sources: Array<ByteArray>?) {
        if (sources == null) {
            Log.e(TAG, "writeUpdateFirmwareToBlinkMe null == source.........")
            return
        }
        updateService.execute { runBTwoDeviceWrite(this, sources) }
    }
    //启动更新的方式为更新blinkme.cfduino时使用合并包的方式进行更新
    private fun writeUpdateFirmwareToBlinkMeCombine(sources: Array<ByteArray>?){
        if (sources == null) {
            return
        }
        updateService.execute { runBlinkMeCombineWrite(this, sources) }
    }

    fun addOnProgressCallback(onProgressCallback: DeviceUpdateProgress) {
        onProgressCallBacks.add(onProgressCallback)
    }

    /**
     * Its 0x55 0x59 reply reaches listeners through callDeviceConnectNum.
     */
    fun getBTConnected() {
        baseSendBytes[0] = 0x55
        baseSendBytes[1] = 0x59
        baseSendBytes[2] = 0x00
        baseSendBytes[3] = 0x00
        baseSendBytes[4] = 0x00
        sendToUsbManager(baseSendBytes)
    }

    /**
     * typeMain goes into byte 2 cut to its low eight bits, and the reader decodes the 0x55 0x5e
     * reply into three version strings.
     */
    fun getFWVersion(typeMain: Int) {
        baseSendBytes[0] = 0x55
        baseSendBytes[1] = 0x5e
        baseSendBytes[2] = typeMain.toByte()
        baseSendBytes[3] = 0x03
        baseSendBytes[4] = 0x00
        sendToUsbManager(baseSendBytes)
    }


     /**
      * Called by runBTwoDeviceWrite after each send. Progress is (index+1)/size with at most two
      * fraction digits, capped at "0.99". In a locale using '.', index 0 of 3 gives "0.33" and the
      * last index gives "0.99". Index 998 of 1000 gives 0.999, which formats as "1" and is
      * reported as "0.99". onStart fires on index 0, and fires again if slice 0 is resent.
      */
     fun getSliceDataByIndex(sliceIndex: Int, sliceSize: Int) {
        Log.e(TAG, "getSliceDataByIndex-->index= $sliceIndex totalSliceSize= $sliceSize")
        if (sliceIndex == 0) {
            for (item in onProgressCallBacks) {
                item.onStart()
            }
        }
        nf.maximumFractionDigits = 2
        for (item in onProgressCallBacks) {
            if (sliceIndex == sliceSize - 1) {
                item.onDeviceUpdateProgress(sliceIndex, sliceSize, "0.99")
            } else if (nf.format((1.0 * sliceIndex + 1) / (sliceSize)) == "1") {
                item.onDeviceUpdateProgress(sliceIndex, sliceSize, "0.99")
            } else {
                item.onDeviceUpdateProgress(
                    sliceIndex,
                    sliceSize,
                    nf.format((1.0 * sliceIndex + 1) / (sliceSize))
                )
            }
        }
        Log.e(
            TAG,
            "getSliceDataByIndex: ------------index= $sliceIndex totalSliceSize= $sliceSize"
        )
    }

    /**
     * Ends the read loop and releases the bound device's connection; a later init opens the device
     * again.
     */
    private fun releaseDevice() {
        hasInterrupt = false
        mDeviceConnection?.releaseInterface(mInterface)
        mDeviceConnection?.close()
        mDeviceConnection = null
        mHidUsbDevice = null
    }

    /**
     * Releases the device and unregisters the receiver registered by init; before init mContext is
     * null and only the release runs.
     */
    fun onDestroy() {
        releaseDevice()
        if (mContext != null) {
            mContext!!.unregisterReceiver(deviceConnectReceiver)
        }
    }

    /**
     * Retries binding; it does nothing while a device is already bound.
     */
    fun reInitUsbData() {
        initUsbData()
    }

    fun registerDeviceDataInterface(listener: DeviceDataInterface) {
        deviceDataListeners.add(listener)
    }

    fun unRegisterHidListener(listener: DeviceDataInterface) {
        deviceDataListeners.remove(listener)
    }

    /**
     * Sends the 0x55 0x55 command with typeMain in byte 2 over the plain send path.
     */
    fun sendEnterUpdate(typeMain:Int) {
        baseSendBytes[0] = 0x55
        baseSendBytes[1] = 0x55
        baseSendBytes[2] = typeMain.toByte()
        baseSendBytes[3] = 0x00
        baseSendBytes[4] = 0x00
        sendToUsbManager(baseSendBytes)
    }
    /**
     * Sends the 0x55 0x52 command with typeMain in byte 2 over the plain send path.
     */
    fun sendReStartDevice(typeMain:Int) {
        baseSendBytes[0] = 0x55
        baseSendBytes[1] = 0x52
        baseSendBytes[2] = typeMain.toByte()
        baseSendBytes[3] = 0x00
        baseSendBytes[4] = 0x00
        sendToUsbManager(baseSendBytes)
    }

    /**
     * A null or empty path returns quietly, while a path to a missing file throws
     * RuntimeException. FileUtils.sliceBytes cuts the file with 63, matching the 63 data bytes
     * each packet holds after its 0x41 marker, and the slices are queued for runBTwoDeviceWrite.
     */
    fun startUpdateBTwoDevice(file: String?){
        if (file==null || TextUtils.isEmpty(file)){
            return
        }
        if (!(File(file).exists())){
            throw RuntimeException("firmware file must exist can join update flow");
        }
        val fileByte = FileUtils.getBytesByFile(file)
        if (fileByte==null){
            return
        }
        val slices :Array< ByteArray> = FileUtils.sliceBytes(fileByte,63)
        writeUpdateFirmwareToBTwoDevice(slices)
    }
    //endregion

    //region listener
    inner class DeviceConnectReceiver : BroadcastReceiver() {
        /**
         * A receiver registered without a handler runs on the main thread. Attach and permission
         * broadcasts only try to bind, which does nothing while a device is already bound.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED || intent.action == ACTION_USB_PERMISSION) {
                initUsbData()
            } else if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                // The detach of the bound device ends the read loop after its current wait,
                // releases its connection and tells the listeners.
                if (mHidUsbDevice != null && mHidUsbDevice == intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)) {
                    isRequestPermission = false
                    releaseDevice()
                    deviceDataListeners?.iterator()?.forEach {
                        it.onDisConnected()
                    }
                }
            }
        }
    }

    /**
     * filePath is only stored and returned by these two methods.
     */
    fun setFilePath(filePath: String){
        this.filePath = filePath
    }
    fun getFilePath(): String{
        return this.filePath
    }

    /**
     * Clearing it from outside also ends the reader loop once its current wait returns.
     */
    fun setHasInterrupt(has:Boolean){
        this.hasInterrupt = has
    }
    fun getHasInterrupt():Boolean{
        return this.hasInterrupt
    }
    /**
     * hasConnect is only stored and returned by these two methods.
     */
    fun setHasConnect(has:Boolean){
        this.hasConnect = has
    }
    fun getHasConnect():Boolean{
        return this.hasConnect
    }

    //endregion

    //更新升级升级的进度
    interface DeviceUpdateProgress {
        //开始升级
        fun onStart()
        //当前已经更新成功的sliceIndex 总片数为 sliceSize progress为更新的进度[0,0.99]--[1,100]
        fun onDeviceUpdateProgress(sliceIndex: Int, sliceSize: Int, progress: String)
        //更新完成
        fun onFinish()
        //更新失败
        fun onFail()
    }


    /**
     * Callbacks come from different threads: data replies from the reader thread, onConnected from
     * whichever thread ran initUsbData, onDisConnected from the receiver, and sendDeviceUpdateData
     * from the thread that called sendToUsb.
     */
    interface DeviceDataInterface {
        //illustrate when device data connected to App
        fun onConnected(name:String)

        //illustrate when device data disconnect App
        fun onDisConnected()

        //illustrate callback device type and connect num
        fun callDeviceConnectNum(nsConnectNum: Int)

        //illustrate callback device version
        fun callDeviceVersion(firmware: String,protocolVersion:String,hardwareVersion:String)

        //illustrate when enter update mode of device reply status
        fun callDeviceUpdateReady(status: Int)

        //illustrate when send update data to device reply update progress
        fun callDeviceUpdateStatus(status: Int)

        //view the send data
        fun sendDeviceUpdateData(sources: ByteArray)
    }
}
