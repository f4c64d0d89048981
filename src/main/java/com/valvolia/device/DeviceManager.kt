/*
 * Keeps a process-wide registry of connected link devices, keyed "vid+pid+ch_id", and drives each
 * entry from its first report to its removal. addCFDLinkDevice creates entries for the vid set by
 * initDeviceList, which is 1 until then. Descriptor, name, version, slice-size and serial updates
 * then fill in fields and refresh lastOnlineTime, and updateCDLinkDeviceDes swaps the generic
 * CFDLinkDevice for a model-specific subclass. Lookups and updates run updateCFDLinkDeviceList,
 * which drops devices whose heartbeat window has passed and notifies listeners. Attribute queries
 * run in coroutines that poll each missing attribute with paced delays and bounded resends.
 */
package com.valvolia.device

import android.annotation.SuppressLint
import com.valvolia.device.bean.BlinkM1Device
import com.valvolia.device.bean.BlinkMeRXUC
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.BoYaMagicDevice
import com.valvolia.device.bean.BoYaMic2Device
import com.valvolia.device.bean.BoYaMicDevice
import com.valvolia.device.bean.BoYaMiniProDevice
import com.valvolia.device.bean.BoYaMiniXDevice
import com.valvolia.device.bean.BoyaNotraSoloAttributesBean
import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.bean.GLinkRxDevice
import com.valvolia.device.bean.MM1AiDevice
import com.valvolia.device.bean.OMic2Device
import com.valvolia.device.bean.WiTalkFPDevice
import com.valvolia.device.bean.WiTalkNeoFpDevice
import com.valvolia.device.bean.WiTalkNeoPPDevice
import com.valvolia.device.bean.WiTalkPPDevice
import com.valvolia.device.utils.DeviceAttrConstant
import com.valvolia.device.utils.LogUtil
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Singleton object, so the device map, listener list, queue and timeout multiplier below are
 * shared by every caller in the process and live as long as the process does.
 */
@SuppressLint("StaticFieldLeak")
object DeviceManager {

    private val TAG = "DeviceManager"

    /**
     * Multipliers applied to each device's hbTime to form its offline window in
     * updateCFDLinkDeviceList; setDeviceOfflineTimeOut picks one by index 0, 1 or 2.
     */
    const val TIME_OUT_NORMAL = 5
    const val TIME_OUT_LONG = 15
    const val TIME_OUT_LONG_LONG = 15000


    /**
     * Listeners are called synchronously, in registration order, from whichever thread runs the
     * notifying method, which includes IO-dispatcher coroutines. The list allows duplicates, so a
     * listener added twice is called twice.
     */
    internal var listeners = ArrayList<DeviceManagerListener>()
    /**
     * Current offline multiplier. It starts at 3, which equals none of the TIME_OUT constants, and
     * keeps that value until setDeviceOfflineTimeOut is called with 0, 1 or 2.
     */
    internal var timeOut = 3
    /**
     * When true, heartbeat expiry is frozen: updateCFDLinkDeviceList and minusCFDLinkDevice return
     * at once, so neither timeouts nor onDeviceOffline take entries out of the map.
     * setCFDeviceOfflineByPhysicsPort does not check this flag.
     */
    private var isNotProcessHeartbeat: Boolean = false
    /**
     * addCFDLinkDevice accepts only reports whose vid equals this value. initDeviceList sets it,
     * and until then only vid 1 is accepted.
     */
    private var mCurrentConnectDeviceVid: Int = 1
    /**
     * Devices waiting for an attribute query. queryDevicesInfo rebuilds it from the map, and the
     * single-device paths append a device only if it is not already queued.
     */
    internal val commandQueue = LinkedList<CFDLinkDevice>()
    internal var isCanContinue = true
    internal val mutex = Mutex()
    private val coroutineScope: CoroutineScope


    init {
        // SupervisorJob keeps one failed coroutine launched here from cancelling the scope or its
        // siblings, and Dispatchers.IO keeps the launched query work off the main thread.
        coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    /**
     * Registry of live devices keyed "vid+pid+ch_id"; for example, vid 2, pid 7 and ch_id 0 give
     * "2+7+0". ConcurrentHashMap lets the IO coroutines read it while other threads add, replace
     * or remove entries. Its weakly consistent iteration also permits the removals made inside the
     * forEach loops below.
     */
    internal val currentConnectedCFDLinkDevice = ConcurrentHashMap<String, CFDLinkDevice>()

    /**
     * Appends one device and launches a query coroutine only when the device is not already in the
     * queue. A device that is already queued causes no new launch.
     */
    private fun queryDevicesAttributeInfo(deviceInfoNow: CFDLinkDevice) {
        if (!commandQueue.contains(deviceInfoNow)) {
            commandQueue.addLast(deviceInfoNow)
            queryDevicesAttributeInfo()
        }
    }

    /**
     * Rebuilds the queue from scratch with every device now in the map, in map iteration order,
     * then launches one query coroutine. With an empty map the queue stays empty, and a coroutine
     * is still launched.
     */
    fun queryDevicesInfo() {
        commandQueue.clear()
        currentConnectedCFDLinkDevice.values.forEach {
            if (!commandQueue.contains(it)) commandQueue.addLast(it)
        }
        queryDevicesAttributeInfo()
    }

    /**
     * Each call launches a separate coroutine on the IO scope, so several calls in quick
     * succession can leave several queryDevicesAttributeInfoTask runs active at the same time.
     */
    private fun queryDevicesAttributeInfo() {
        coroutineScope.launch {
            queryDevicesAttributeInfoTask()
        }
    }

    /**
     * Goes through getCFDLinkByID, so the heartbeat sweep runs first and an expired device is
     * neither found nor queued.
     */
    fun queryDevicesInfo(vid: Int, pid: Int, ch_id: Int) {
        getCFDLinkByID(vid, pid, ch_id)?.let { queryDevicesAttributeInfo(it) }
    }

    fun queryDevicesInfo(device: CFDLinkDevice) {
        queryDevicesAttributeInfo(device)
    }

    @Synchronized
    internal fun checkAllDeviceAttributeReady(): Boolean {
        try {
            currentConnectedCFDLinkDevice.values.forEach { device ->
                if (device.vid == 1 && device.pid == 41) {
                    if (device.deviceSeriesType == 1 || device.deviceSeriesType == 2) {
                        if (device.missingAttribute() != 0) {
                            listeners.forEach {
                                it.onAllDeviceAttributeReadyCallBack(false)
                            }
                            return false
                        } else {
                            // Acts as continue: it skips the general check below and moves on to
                            // the next device.
                            return@forEach
                        }
                    }
                }
                // All other devices, including pid 41 with another series type, need both no
                // missing attribute and a finished descriptor sequence (isInfoGainComplete, which
                // updateCDLinkDeviceDes sets on the last item).
                if (device.missingAttribute() != 0 || !device.isInfoGainComplete) {
                    listeners.forEach {
                        it.onAllDeviceAttributeReadyCallBack(false)
                    }
                    return false
                }
            }
            listeners.forEach {
                it.onAllDeviceAttributeReadyCallBack(true)
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "checkAllDeviceAttributeReady:------------>exception")
        }
        return true
    }

    /**
     * Lists the vid/pid pairs that queryDeviceAttributeInfo paces with a delay based on 1000 / qps
     * rather than four times that. The list matters only for attribute types other than 1, 2 and
     * 8. The vid is tested together with each pid, so the same pid under the other vid returns
     * false.
     */
    private fun isBelongToSimpleAttributes(vid: Int, pid: Int): Boolean {
        if (
            vid == 2 && pid == DeviceAttrConstant.BOYAMIC_RX_PID ||
            vid == 2 && pid == DeviceAttrConstant.BOYAMIC_TX_PID ||
            vid == 1 && pid == DeviceAttrConstant.WITALK9_1_9_MONEY_PID ||
            vid == 1 && pid == DeviceAttrConstant.WITALK9_1_9_PP_PID ||
            vid == 1 && pid == DeviceAttrConstant.WITALK9_1_9_FP_PID ||
            vid == 1 && pid == DeviceAttrConstant.WITALK9_2_4_PID ||
            vid == 1 && pid == DeviceAttrConstant.BLINK_M1_RX_PID ||
            vid == 1 && pid == DeviceAttrConstant.GLINK_RX_PID ||
            vid == 2 && pid == DeviceAttrConstant.BOYAMIC2_RX_PID ||
            vid == 2 && pid == DeviceAttrConstant.OMIC2_RX_PID ||
            vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID ||
            vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID_DU ||
            vid == 1 && pid == DeviceAttrConstant.WITALK9_NEO_FP_PID ||
            vid == 1 && pid == DeviceAttrConstant.WITALK9_NEO_PP_PID ||
            vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_PRO_RX_PID ||
            vid == 2 && pid == DeviceAttrConstant.BOYA_AI_RECORD_RX ||
            vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_X_RX_PID ||
            vid == 1 && pid == DeviceAttrConstant.SARAMONIC_AIR_SE_RX_PID
        ) {
            return true
        }
        return false
    }

    /**
     * Removes one entry by its key and notifies every listener with onDeviceOffline. Listeners are
     * notified even when the key was not in the map. Nothing happens while heartbeat processing is
     * switched off.
     */
    private fun minusCFDLinkDevice(vid: Int, pid: Int, ch_id: Int) {
        if (isNotProcessHeartbeat) return
        currentConnectedCFDLinkDevice.remove("$vid+$pid+$ch_id")
        listeners.forEach {
            LogUtil.e(TAG, "minusCFDLinkDevice--->listeners size = ${listeners.size}")
            it.onDeviceOffline(vid, pid, ch_id)
        }
    }


    /**
     * Drives one device through its missing attributes. missingAttribute() returns a type code
     * that stays positive while something is missing. The outer loop takes that type and requests
     * it, and the inner loop waits until the code changes or the device leaves the map. After 10
     * wait steps without a change the request is resent. After two resends, markErrorFlag is set
     * for the type and the outer loop asks missingAttribute() again.
     */
    internal suspend fun queryDeviceAttributeInfo(deviceInfoNow: CFDLinkDevice?) {
        if (deviceInfoNow == null) return
        // A qps of zero is replaced by 20 before any 1000L / qps division below. At 20 the base
        // step is 1000 / 20 = 50 ms.
        if (deviceInfoNow.qps == 0) deviceInfoNow.qps = 20
        var count: Int
        var reSendCount: Int = 0
        var type: Int = 0
        while (deviceInfoNow.missingAttribute() > 0 && currentConnectedCFDLinkDevice.values.contains(
                deviceInfoNow
            )
        ) {
            count = 0
            reSendCount = 0
            type = deviceInfoNow.missingAttribute()
            // Sends the request for the current missing type once, before polling starts; the
            // inner loop only waits and resends.
            deviceInfoNow.getDeviceInfoByMissingAttribute(type)
            while ((deviceInfoNow.missingAttribute() == type) && currentConnectedCFDLinkDevice.values.contains(
                    deviceInfoNow
                )
            ) {
                // The first two branches use a fixed 50 ms step for their pids, whatever the type
                // or qps. A type that never answers therefore reaches markErrorFlag after 30
                // steps, about 1.5 s.
                when {
                    deviceInfoNow.pid == DeviceAttrConstant.BOYAMAGIC_RX_PID || deviceInfoNow.pid == DeviceAttrConstant.BOYAMAGIC_RX_PID_DU || deviceInfoNow.pid == DeviceAttrConstant.BOYAMAGIC_TX_PID || deviceInfoNow.pid == DeviceAttrConstant.MM1AI_RX_PID -> {
                        delay(50L)
                    }

                    deviceInfoNow.pid == DeviceAttrConstant.BOYA_MINI_PRO_RX_PID || deviceInfoNow.pid == DeviceAttrConstant.BOYA_MINI_PRO_TX_PID || deviceInfoNow.pid == DeviceAttrConstant.BOYA_MINI_X_RX_PID || deviceInfoNow.pid == DeviceAttrConstant.BOYA_MINI_X_TX_PID || deviceInfoNow.pid == DeviceAttrConstant.SARAMONIC_AIR_SE_RX_PID || deviceInfoNow.pid == DeviceAttrConstant.SARAMONIC_AIR_SE_TX_PID -> {
                        delay(50L)
                    }

                    else -> {
                        when (type) {
                            1 -> {
                                // Type 1 waits 1000 / qps ms but never less than 300 ms. A qps of
                                // 20 gives 50, so 300 is used instead; a qps of 2 gives 500, which
                                // is used as is.
                                if (1000L / deviceInfoNow.qps < 300L) {
                                    delay(300L)
                                    LogUtil.e(TAG, "queryDevicesAttributeInfo type=$type delay=300")
                                } else {
                                    delay(1000L / deviceInfoNow.qps)
                                    LogUtil.e(
                                        TAG,
                                        "queryDevicesAttributeInfo type=$type delay=${(1000L / deviceInfoNow.qps) * 4}"
                                    )
                                }
                            }

                            // Type 8 steps 200 ms when the device reported attribute-ID reading
                            // (bit 2 of descriptor id 15); otherwise it steps 800 ms, like type 2.
                            // At 800 ms a silent device reaches markErrorFlag after 30 steps,
                            // about 24 s.
                            2, 8 -> {
                                if (type == 8) {
                                    if (deviceInfoNow.isCanAttIDGetAttr)
                                        delay(200L)
                                    else
                                        delay(800L)
                                } else
                                    delay(800L)
                                LogUtil.e(TAG, "queryDevicesAttributeInfo type=$type delay=800")
                            }

                            else -> {
                                // Pairs listed by isBelongToSimpleAttributes step at 1000 / qps.
                                // The six WiTalk pids use that value directly (50 ms at qps 20),
                                // and the other listed pairs are raised to at least 100 ms.
                                if (isBelongToSimpleAttributes(
                                        deviceInfoNow.vid,
                                        deviceInfoNow.pid
                                    )
                                ) {
                                    if (
                                        deviceInfoNow.vid == 1 && deviceInfoNow.pid == DeviceAttrConstant.WITALK9_1_9_MONEY_PID ||
                                        deviceInfoNow.vid == 1 && deviceInfoNow.pid == DeviceAttrConstant.WITALK9_1_9_PP_PID ||
                                        deviceInfoNow.vid == 1 && deviceInfoNow.pid == DeviceAttrConstant.WITALK9_1_9_FP_PID ||
                                        deviceInfoNow.vid == 1 && deviceInfoNow.pid == DeviceAttrConstant.WITALK9_2_4_PID ||
                                        deviceInfoNow.vid == 1 && deviceInfoNow.pid == DeviceAttrConstant.WITALK9_NEO_FP_PID ||
                                        deviceInfoNow.vid == 1 && deviceInfoNow.pid == DeviceAttrConstant.WITALK9_NEO_PP_PID
                                    ) {
                                        if (1000L / deviceInfoNow.qps < 0L) {
                                            delay(30L)
                                        } else {
                                            delay(1000L / deviceInfoNow.qps)
                                        }
                                    } else {
                                        if (1000L / deviceInfoNow.qps < 100L) {
                                            delay(100L)
                                        } else {
                                            delay(1000L / deviceInfoNow.qps)
                                        }
                                    }
                                } else {
                                    // Every other device steps at four times the base: a qps of 20
                                    // gives (1000 / 20) * 4 = 200 ms.
                                    delay((1000L / deviceInfoNow.qps) * 4)
                                }
                                LogUtil.e(
                                    TAG,
                                    "queryDevicesAttributeInfo type=$type delay=${(1000L / deviceInfoNow.qps) * 4}"
                                )
                            }
                        }
                        LogUtil.e(
                            TAG,
                            "queryDevicesAttributeInfo:commandQueue.size=${commandQueue.size} it.vid=${deviceInfoNow.vid} it.pid=${deviceInfoNow.pid} it.ch_id=${deviceInfoNow.ch_id} type=${type}"
                        )
                    }
                }
                // Both counters are reset at the top of each outer pass, so the budget of 30 steps
                // (resends at 10 and 20, markErrorFlag at 30) applies per attribute type, not per
                // device.
                count++
                // every 10 polls without an answer, resend the request; give up after two resends
                if (count % 10 == 0) {
                    if (reSendCount < 2) {
                        reSendCount++
                        deviceInfoNow.getDeviceInfoByMissingAttribute(type)
                    } else {
                        // The inner loop is left here. Whether the outer loop then moves on
                        // depends on missingAttribute() returning a different value after
                        // markErrorFlag.
                        deviceInfoNow.markErrorFlag(type)
                        break
                    }
                }
            }
        }
        // BlinkMeRXUC devices get ten more native reads, 200 ms apart (about 2 s in all), after
        // the attribute loop ends. This happens whether the loop ended because every attribute
        // arrived or because the device left the map.
        if(deviceInfoNow is BlinkMeRXUC) {
            CFDLinkNativeJni.getBlinkMeRXUCChannelMode(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCGain(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCGroupSet(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCMuteMode(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCSpeakerMode(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCTX1RecordInfo(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCTX1SBInfo(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCTX2SBInfo(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCTX2RecordInfo(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
            CFDLinkNativeJni.getBlinkMeRXUCBindInfo(deviceInfoNow.vid, deviceInfoNow.pid, deviceInfoNow.ch_id)
            delay(200)
        }
    }

    /**
     * Stamps every entry with the current time, which restarts each device's offline window.
     * setDeviceOfflineTimeOut calls it before it changes the multiplier.
     */
    private fun refreshDeviceOnlineTime() {
        val iterator = currentConnectedCFDLinkDevice.values.iterator()
        while (iterator.hasNext()) {
            iterator.next().lastOnlineTime = System.currentTimeMillis()
        }
    }

    /**
     * Calls restoreSubscribeDeviceAttr on each device reached over the given connectType;
     * addCFDLinkDevice stores only 0 or 1.
     */
    private fun resetSubscribeDevice(connectType: Int) {
        currentConnectedCFDLinkDevice.values.forEach {
            if (it.connectType == connectType) {
                it.restoreSubscribeDeviceAttr()
            }
        }
    }

    /**
     * Heartbeat sweep: removes each device whose last report is older than its window, through
     * minusCFDLinkDevice, and sends onDeviceUpdateTime for each remaining device. getCFDLinkByID
     * and getCFDLinkDeviceCount run it before reading, and the update methods run it after
     * writing, so each lookup or update also produces a round of onDeviceUpdateTime callbacks.
     */
    internal fun updateCFDLinkDeviceList() {
        if (isNotProcessHeartbeat) return
        currentConnectedCFDLinkDevice.values.forEach {
            // The window is hbTime * timeOut, compared in milliseconds, with a floor of 5000. For
            // example, hbTime 1000 and timeOut 3 give 3000, so 5000 applies; hbTime 1000 and
            // timeOut 15 give 15000.
            if (System.currentTimeMillis() - it.lastOnlineTime >= if (it.hbTime * timeOut < 5000) {
                    5000
                } else {
                    it.hbTime * timeOut
                }
            ) {
                // The removal happens while this loop iterates the same map, which
                // ConcurrentHashMap permits. The removed device gets onDeviceOffline but no
                // update-time callback.
                minusCFDLinkDevice(it.vid, it.pid, it.ch_id)
                return@forEach
            }

            listeners.forEach { listener ->
                listener.onDeviceUpdateTime(it.vid, it.pid, it.ch_id, it.lastOnlineTime)
            }
        }
    }

    /**
     * Uses GlobalScope rather than the object's IO scope, so updateDevicesListTask runs on
     * Dispatchers.Default and is not under coroutineScope's SupervisorJob.
     */
    private fun updateDevicesList() {
        GlobalScope.launch {
            updateDevicesListTask()
        }
    }

    /**
     * Registers a reported device or refreshes an existing one. A connectType other than 0 or 1 is
     * logged and dropped, and a vid other than mCurrentConnectDeviceVid is dropped without a log.
     * An existing entry gets connectType, ch_id, isBootLoader, deep and a new lastOnlineTime. A
     * new entry is stored, and a device description is requested from the native layer.
     */
    fun addCFDLinkDevice(
        vid: Int,
        pid: Int,
        ch_id: Int,
        ability: Int,
        deep: Int,
        deviceType: Int,
        isBootLoader: Int,
        qps: Int,
        hbTime: Int,
        connectType: Int
    ) {
        LogUtil.e(
            TAG,
            "addCFDLinkDevice : vid:$vid--pid:$pid--chid:$ch_id--qps:$qps--hbTime:$hbTime--connectType:$connectType"
        )
        if (connectType != 0 && connectType != 1) {
            LogUtil.e(TAG, "addCFDLinkDevice : invalid connectType:$connectType")
            return
        }
        // getCFDLinkByID sweeps before it looks up. An entry whose window has already expired is
        // therefore removed, with onDeviceOffline, and this report rebuilds it as a new device.
        if (vid == mCurrentConnectDeviceVid) {
            getCFDLinkByID(vid, pid, ch_id)?.apply {
                // The listed pids are always stored with connectType 0, whatever the report says;
                // all other pids keep the reported 0 or 1.
                this.connectType =
                    if (vid == 1 && pid == DeviceAttrConstant.GLINK_RX_PID || vid == 1 && pid == DeviceAttrConstant.GLINK_TX_PID || vid == 1 && pid == DeviceAttrConstant.WITALK9_2_4_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMIC2_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMIC2_TX_PID || vid == 2 && pid == DeviceAttrConstant.OMIC2_RX_PID /*OMic*/ || vid == 2 && pid == DeviceAttrConstant.OMIC2_TX_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID_DU || vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_TX_PID || vid == 2 && pid == DeviceAttrConstant.MM1AI_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_PRO_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_PRO_TX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_X_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_X_TX_PID || vid == 1 && pid == DeviceAttrConstant.SARAMONIC_AIR_SE_RX_PID || vid == 1 && pid == DeviceAttrConstant.SARAMONIC_AIR_SE_TX_PID
                    ) 0 else connectType
                this.ch_id = ch_id
                this.isBootLoader = isBootLoader
                this.deep = deep
                lastOnlineTime = System.currentTimeMillis()
            } ?: CFDLinkDevice().apply {
                this.vid = vid
                this.pid = pid
                this.ch_id = ch_id
                this.ability = ability
                this.deviceType = deviceType
                this.isBootLoader = isBootLoader
                this.qps = qps
                this.deep = deep
                this.connectType =
                    if (vid == 1 && pid == DeviceAttrConstant.GLINK_RX_PID || vid == 1 && pid == DeviceAttrConstant.GLINK_TX_PID || vid == 1 && pid == DeviceAttrConstant.WITALK9_2_4_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMIC2_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMIC2_TX_PID || vid == 2 && pid == DeviceAttrConstant.OMIC2_RX_PID /*OMic*/ || vid == 2 && pid == DeviceAttrConstant.OMIC2_TX_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_RX_PID_DU || vid == 2 && pid == DeviceAttrConstant.BOYAMAGIC_TX_PID || vid == 2 && pid == DeviceAttrConstant.MM1AI_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_PRO_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_PRO_TX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_X_RX_PID || vid == 2 && pid == DeviceAttrConstant.BOYA_MINI_X_TX_PID || vid == 1 && pid == DeviceAttrConstant.SARAMONIC_AIR_SE_RX_PID || vid == 1 && pid == DeviceAttrConstant.SARAMONIC_AIR_SE_TX_PID
                    ) 0 else connectType
                // hbTime goes through CFDLinkNativeJni.calculateHeartbeatLong, with 36 passed when
                // the report gives 0. The result feeds the offline window in
                // updateCFDLinkDeviceList.
                this.hbTime =
                    CFDLinkNativeJni.calculateHeartbeatLong(if (hbTime == 0) 36 else hbTime)
                this.lastOnlineTime = System.currentTimeMillis()
            }.also {
                currentConnectedCFDLinkDevice["$vid+$pid+$ch_id"] = it
                CFDLinkNativeJni.requestDeviceDescribe(vid, pid, ch_id)
                LogUtil.e(
                    TAG,
                    "addCFDLinkDevice  requestDeviceDescribe: vid:$vid--pid:$pid--chid:$ch_id"
                )
            }
            // The sweep runs after storing, so listeners receive onDeviceUpdateTime for the new or
            // refreshed device straight away.
            updateCFDLinkDeviceList()
        }
    }

    /**
     * Checks attributes only. Unlike checkAllDeviceAttributeReady, it ignores isInfoGainComplete
     * and notifies no one.
     */
    fun checkDeviceAttributeReady(device: CFDLinkDevice): Boolean {
        return device.missingAttribute() == 0
    }

    /**
     * Empties the map without notifying listeners and without touching commandQueue; clear() below
     * does the same.
     */
    fun cleanDevice() {
        currentConnectedCFDLinkDevice.clear()
    }

    fun clear() {
        currentConnectedCFDLinkDevice.clear()
    }

    /**
     * Returns the first RX device whose bmGroup equals that of the given TX device. It returns
     * null when the given device is not in the TX table or nothing matches. When several RX
     * devices share a bmGroup, map iteration order decides which one comes first.
     */
    fun findMyBoyaMicRxDevice(txDevice: CFDLinkDevice): CFDLinkDevice? {
        if (getCFDLinkTXDeviceTable().contains(txDevice)) {
            getCFDLinkRXDeviceTable().forEach { device ->
                LogUtil.i(
                    TAG,
                    "findMyRxDevice: device.bmGroup=${device.bmGroup} rxDevice bmGroup=${txDevice.bmGroup}"
                )
                if (device.bmGroup == txDevice.bmGroup) {
                    return device
                }
            }
        }
        return null
    }

    /**
     * Collects every TX device that shares the RX device's bmGroup. The list is empty when the
     * given device is not in the RX table.
     */
    fun findMyBoyaMicTxDeviceTable(rxDevice: CFDLinkDevice): ArrayList<CFDLinkDevice> {
        val deviceTable = ArrayList<CFDLinkDevice>()
        if (getCFDLinkRXDeviceTable().contains(rxDevice)) {
            getCFDLinkTXDeviceTable().forEach { device ->
                LogUtil.e(
                    TAG,
                    "findMyBoyaMicTxDeviceTable: device.bmGroup=${device.groupSet} rxDevice bmGroup=${rxDevice.groupSet}"
                )
                if (device.bmGroup == rxDevice.bmGroup) {
                    deviceTable.add(device)
                }
            }
        }
        return deviceTable
    }

    /**
     * Same pairing as findMyBoyaMicTxDeviceTable, but it matches on groupSet instead of bmGroup.
     */
    fun findMyCFDLinkTxDeviceTable(rxDevice: CFDLinkDevice): ArrayList<CFDLinkDevice> {
        val deviceTable = ArrayList<CFDLinkDevice>()
        if (getCFDLinkRXDeviceTable().contains(rxDevice)) {
            getCFDLinkTXDeviceTable().forEach { device ->
                LogUtil.e(
                    TAG,
                    "findMyCFDLinkTxDeviceTable: device.group set=${device.groupSet} rxDevice groupSet=${rxDevice.groupSet}"
                )
                if (device.groupSet == rxDevice.groupSet) {
                    deviceTable.add(device)
                }
            }
        }
        return deviceTable
    }

    /**
     * The groupSet counterpart of findMyBoyaMicRxDevice: the first RX device with an equal
     * groupSet, or null.
     */
    fun findMyRxDevice(txDevice: CFDLinkDevice): CFDLinkDevice? {
        if (getCFDLinkTXDeviceTable().contains(txDevice)) {
            getCFDLinkRXDeviceTable().forEach { device ->
                LogUtil.i(
                    TAG,
                    "findMyRxDevice: device.group set=${device.groupSet} rxDevice groupSet=${txDevice.groupSet}"
                )
                if (device.groupSet == txDevice.groupSet) {
                    return device
                }
            }
        }
        return null
    }

    /**
     * Runs the heartbeat sweep first, so an expired device is removed and null is returned for it.
     */
    fun getCFDLinkByID(vid: Int, pid: Int, ch_id: Int): CFDLinkDevice? {
        updateCFDLinkDeviceList()
        return currentConnectedCFDLinkDevice["$vid+$pid+$ch_id"]
    }

    /**
     * Counted after a sweep, so expired devices are excluded.
     */
    fun getCFDLinkDeviceCount(): Int {
        updateCFDLinkDeviceList()
        return currentConnectedCFDLinkDevice.size
    }

    /**
     * A snapshot copy taken without a sweep, so it can still hold devices whose window has passed.
     */
    fun getCFDLinkDeviceTable(): ArrayList<CFDLinkDevice> {
        val tables = ArrayList<CFDLinkDevice>()
        currentConnectedCFDLinkDevice.values.forEach {
            tables.add(it)
        }
        return tables
    }

    /**
     * deviceAttributeType 0 marks RX and 1 marks TX; descriptor ids 6 and 14 in
     * updateCDLinkDeviceDes set it. A device with any other value appears in neither table.
     */
    fun getCFDLinkRXDeviceTable(): ArrayList<CFDLinkDevice> {
        val rxCFDeviceTable = ArrayList<CFDLinkDevice>()
        currentConnectedCFDLinkDevice.values.forEach {
            if (it.deviceAttributeType == 0) {
                rxCFDeviceTable.add(it)
            }
        }
        LogUtil.e("DeviceManager", "getCFDLinkRXDeviceTable: size= " + rxCFDeviceTable.size)
        return rxCFDeviceTable
    }

    fun getCFDLinkTXDeviceTable(): ArrayList<CFDLinkDevice> {
        val txCFDeviceTable = ArrayList<CFDLinkDevice>()
        currentConnectedCFDLinkDevice.values.forEach {
            if (it.deviceAttributeType == 1) txCFDeviceTable.add(it)
        }
        LogUtil.e("DeviceManager", "getCFDLinkTXDeviceTable size= " + txCFDeviceTable.size)
        return txCFDeviceTable
    }

    /**
     * Must be called before addCFDLinkDevice will accept reports for a vid other than 1. It then
     * launches updateDevicesListTask.
     */
    fun initDeviceList(vid: Int) {
        mCurrentConnectDeviceVid = vid
        updateDevicesList()
    }

    /**
     * Ignored while heartbeat processing is off, because minusCFDLinkDevice returns at once.
     */
    fun onDeviceOffline(vid: Int, pid: Int, ch_id: Int) {
        minusCFDLinkDevice(vid, pid, ch_id)
    }

    fun reStoreSubscribeDevice(connectType: Int) {
        resetSubscribeDevice(connectType)
    }

    /**
     * Launched in GlobalScope, so reSubscribeDeviceTask runs on Dispatchers.Default, apart from
     * the object's IO scope.
     */
    fun reSubscribeDevice(connectType: Int) {
        GlobalScope.launch {
            reSubscribeDeviceTask(connectType)
        }
    }

    /**
     * Gives the device a new random groupSet when another RX device already uses the same one.
     * Nothing happens if the device is unknown, if fewer than two RX devices exist, or if its
     * groupSet is negative. The deviceAttributeType test is on the given device, so a TX device is
     * never changed. Every other RX device is compared with the original number held in
     * groupSetNum.
     */
    @Throws(InterruptedException::class)
    fun refreshCFDeviceGroupSet(vid: Int, pid: Int, ch_id: Int) {
        val rxCFDeviceTable = getCFDLinkRXDeviceTable()
        val deviceInfo = getCFDLinkByID(vid, pid, ch_id) ?: return
        if (rxCFDeviceTable.size < 2) return
        val groupSetNum = deviceInfo.groupSet
        LogUtil.e("DeviceManager", "refreshCFDeviceGroupSet ---> groupSetNum= $groupSetNum")
        if (groupSetNum < 0) return
        rxCFDeviceTable.forEach {
            if (it != deviceInfo && deviceInfo.deviceAttributeType == 0) {
                if (groupSetNum == it.groupSet) {
                    var i = 0
                    do {
                        // Math.random() lies in [0, 1), so the result is 0 to 254; a draw of 0.5
                        // gives 127.5, truncated to 127. The loop draws again while the result
                        // equals the old number.
                        i = (Math.random() * 100 * 2.55).toInt()
                    } while (i == groupSetNum)
                    deviceInfo.groupSet = i
                    LogUtil.e("DeviceManager", "refreshCFDeviceGroupSet is i= $i")
                }
            }
        }
    }

    /**
     * There is no duplicate check. A listener registered twice is notified twice and needs two
     * unregister calls, because ArrayList.remove drops only the first occurrence.
     */
    fun registerDeviceManagerListener(l: DeviceManagerListener) {
        listeners.add(l)
    }


    /**
     * Removes and announces every device on the given connectType. Unlike minusCFDLinkDevice, it
     * runs even while heartbeat processing is off.
     */
    fun setCFDeviceOfflineByPhysicsPort(connectType: Int) {
        currentConnectedCFDLinkDevice.values.forEach {
            if (it.connectType == connectType) {
                LogUtil.e(TAG, "setCFDeviceOfflineByPhysicsPort: --------------> ")
                // values.remove deletes an entry whose value equals this device; ConcurrentHashMap
                // allows this during the surrounding iteration.
                currentConnectedCFDLinkDevice.values.remove(it)
                listeners.forEach { listener ->
                    LogUtil.e(TAG, "minusCFDLinkDevice--->listeners size = ${listeners.size}")
                    listener.onDeviceOffline(it.vid, it.pid, it.ch_id)
                }
            }
        }
    }

    /**
     * Restarts all windows from now, then sets the multiplier: 0 gives 5, 1 gives 15 and 2 gives
     * 15000. Any other value leaves timeOut unchanged. With hbTime 1000 and index 0 the window
     * becomes the larger of 5000 and 1000 * 5, which is 5000 ms.
     */
    fun setDeviceOfflineTimeOut(timeout: Int) {
        refreshDeviceOnlineTime()
        when (timeout) {
            0 -> {
                timeOut = TIME_OUT_NORMAL
            }

            1 -> {
                timeOut = TIME_OUT_LONG
            }

            2 -> {
                timeOut = TIME_OUT_LONG_LONG
            }

            else -> {

            }
        }
    }

    /**
     * While this is true, timeouts and onDeviceOffline no longer remove devices; see
     * minusCFDLinkDevice.
     */
    fun setNotProcessHeartbeats(isNot: Boolean) {
        isNotProcessHeartbeat = isNot
    }

    /**
     * Launched in GlobalScope, so syncPhoneTimeToDeviceTask runs on Dispatchers.Default and
     * returns to the caller at once.
     */
    fun syncPhoneTimeToDevice() {
        GlobalScope.launch {
            syncPhoneTimeToDeviceTask()
        }
    }

    fun unRegisterDeviceManagerListeners(l: DeviceManagerListener) {
        listeners.remove(l)
    }

    /**
     * Applies one item of a device's descriptor sequence: id selects the field, value gives its
     * content, and currentIndex and totalLen give its position. After the field is set, the entry
     * may be replaced by a model-specific subclass filled through copyOf. When the last item
     * arrives, the device is marked complete and onNewDeviceOnline is sent. For an unknown device
     * only the closing sweep runs.
     */
    fun updateCDLinkDeviceDes(
        deviceVid: Int,
        devicePid: Int,
        deviceChId: Int,
        id: Int,
        value: Int,
        currentIndex: Int,
        totalLen: Int
    ) {
        val deviceInfo = getCFDLinkByID(deviceVid, devicePid, deviceChId)
        LogUtil.e(
            TAG,
            "updateCDLinkDeviceDes: vid=$deviceVid pid= $devicePid ch_id= $deviceChId id= $id,value= $value"
        )
        if (deviceInfo != null) {
            // A series type of -1 becomes 0 on the first descriptor item that arrives; a later id
            // 8 overwrites it.
            if (deviceInfo.deviceSeriesType == -1) {
                deviceInfo.deviceSeriesType = 0
            }
            // Ids 11 to 13 and any id above 16 fall into the empty else branch and change no
            // field.
            when (id) {
                1 -> deviceInfo.audioIn = value
                2 -> deviceInfo.audioOut = value
                3 -> deviceInfo.notPower = value
                4 -> deviceInfo.deviceType = value
                5 -> deviceInfo.setCharacterEncoding(value)
                6 -> deviceInfo.deviceAttributeType = value
                7 -> deviceInfo.deviceUpdateRestartTimes = value
                8 -> deviceInfo.deviceSeriesType = value
                9 -> deviceInfo.isFirmwareCanUpgrade = value == 1
                10 -> {
                    deviceInfo.bmGroup = value
                    deviceInfo.groupSetAttrs = 0
                }
                // id 14 maps 0 to RX (deviceAttributeType 0) and any other value to TX (1), and
                // keeps the raw value in txType. Whichever of ids 6 and 14 arrives last decides
                // the type.
                14 -> {
                    if (value == 0) {
                        deviceInfo.deviceAttributeType = 0
                    } else {
                        deviceInfo.deviceAttributeType = 1
                    }
                    deviceInfo.txType = value
                }

                // id 15 is a bit set: bit 0 sets isCanOldGetAttr, bit 1 sets isNoAtrr and bit 2
                // sets isCanAttIDGetAttr. Value 5 (101) sets bits 0 and 2 and zeroes
                // isLanguageEntryAttrs. Value 2 (010) zeroes isNeedGetAttrs, isLanguageEntryAttrs
                // and subscribeDeviceAttr. Value 1 (001) forces isCanRXGetTXAttr to false.
                15 -> {
                    deviceInfo.isCanOldGetAttr = value.and(1) == 1
                    val bit1 = value.shr(1).and(1) == 1
                    deviceInfo.isNoAtrr = bit1
                    val bit2 = value.shr(2).and(1) == 1
                    LogUtil.d(TAG, "bit2 : ${if (bit2) 1 else 0}")
                    deviceInfo.isCanAttIDGetAttr = bit2
                    if (bit2)
                        deviceInfo.isLanguageEntryAttrs = 0
                    if (bit1) {
                        deviceInfo.isNeedGetAttrs = 0
                        deviceInfo.isLanguageEntryAttrs = 0
                        deviceInfo.subscribeDeviceAttr = 0
                    }
                    if (deviceInfo.isCanOldGetAttr && !bit2)
                        deviceInfo.isCanRXGetTXAttr = false
                }

                // id 16 reads bit 0 into isCanRXGetTXAttr, then reuses the flags stored by id 15.
                // The override to false, and the zeroing for TX devices, therefore depend on id 15
                // and on id 6 or 14 having arrived first.
                16 -> {
                    deviceInfo.isCanRXGetTXAttr = value.and(1) == 1
                    if (deviceInfo.isCanOldGetAttr && !deviceInfo.isCanAttIDGetAttr)
                        deviceInfo.isCanRXGetTXAttr = false
                    if (deviceInfo.isCanRXGetTXAttr && deviceInfo.deviceAttributeType == 1) {
                        deviceInfo.subscribeDeviceAttr = 0
                        deviceInfo.isLanguageEntryAttrs = 0
                        deviceInfo.isNeedGetAttrs = 0
                    }
                }

                else -> {}
            }
            when {
                // Only the first matching branch runs. Each branch either refreshes lastOnlineTime
                // on an entry that already has the right subclass, or builds that subclass, copies
                // the current fields into it and swaps it into the map. Pids that are not listed
                // only get lastOnlineTime refreshed.
                deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_1_9_MONEY_PID /*WiTalkFP*/ || deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_1_9_PP_PID /*WiTalkPP*/ || deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_1_9_FP_PID || deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_2_4_PID -> {
                    // && binds tighter than ||, so the deviceAttributeType test applies only to
                    // WITALK9_2_4_PID. The first two pids here always become WiTalkFPDevice.
                    // WITALK9_2_4_PID becomes FP when RX (0) and PP when TX (1), through the
                    // else-if below; any other type only refreshes the time.
                    if (deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_1_9_MONEY_PID /*WiTalkFP*/ || deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_1_9_FP_PID || deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_2_4_PID && deviceInfo.deviceAttributeType == 0) {
                        if (deviceInfo is WiTalkFPDevice) {
                            deviceInfo.lastOnlineTime = System.currentTimeMillis()
                        } else {
                            val wiTalkFPDevice = WiTalkFPDevice()
                            deviceInfo.copyOf(wiTalkFPDevice)
                            LogUtil.e(
                                TAG,
                                "updateCDLinkDeviceDes: WiTalkFPDevice DevcieSeriesType = ${wiTalkFPDevice.deviceSeriesType}"
                            )
                            // ConcurrentHashMap.replace(key, old, new) swaps only while the key
                            // still maps to deviceInfo. An entry that another thread has meanwhile
                            // removed or replaced is left as it is.
                            currentConnectedCFDLinkDevice.replace(
                                "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                                deviceInfo,
                                wiTalkFPDevice
                            )
                        }
                    } else if (deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_1_9_PP_PID /*WiTalkPP*/ || deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_2_4_PID && deviceInfo.deviceAttributeType == 1) {
                        if (deviceInfo is WiTalkPPDevice) {
                            deviceInfo.lastOnlineTime = System.currentTimeMillis()
                        } else {
                            val wiTalkPPDevice = WiTalkPPDevice()
                            deviceInfo.copyOf(wiTalkPPDevice)
                            LogUtil.e(
                                TAG,
                                "updateCDLinkDeviceDes: WiTalkPPDevice DevcieSeriesType = ${wiTalkPPDevice.deviceSeriesType}"
                            )
                            currentConnectedCFDLinkDevice.replace(
                                "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                                deviceInfo,
                                wiTalkPPDevice
                            )
                        }
                    } else {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    }
                }
                deviceInfo.vid == 2 && deviceInfo.pid == DeviceAttrConstant.BOYAMIC_RX_PID -> {
                    if (deviceInfo is BoYaMicDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val boYaMicDevice = BoYaMicDevice()
                        deviceInfo.copyOf(boYaMicDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: BoYaMicDevice DevcieSeriesType = ${boYaMicDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            boYaMicDevice
                        )
                    }
                }

                deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.GLINK_RX_PID /*GLink*/ -> {
                    if (deviceInfo is GLinkRxDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val gLinkRxDevice = GLinkRxDevice()
                        deviceInfo.copyOf(gLinkRxDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: gLinkRxDevice DevcieSeriesType = ${gLinkRxDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            gLinkRxDevice
                        )
                    }
                }

                // This pair is promoted only once descriptor id 8 has given series type 1 or 2;
                // items that arrive earlier fall through to the else branch.
                // checkAllDeviceAttributeReady treats the same pair specially, and
                // queryDeviceAttributeInfo does so for the resulting class.
                deviceInfo.vid == 1 && deviceInfo.pid == 41 && (deviceInfo.deviceSeriesType == 1 || deviceInfo.deviceSeriesType == 2) /*blinkMe-RX UC*/ -> {
                    if (deviceInfo is BlinkMeRXUC) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val blinkMeRXUC = BlinkMeRXUC()
                        deviceInfo.copyOf(blinkMeRXUC)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: BlinkMe-RX DevcieSeriesType = ${blinkMeRXUC.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            blinkMeRXUC
                        )
                    }
                }

                deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.BLINK_M1_RX_PID -> {
                    if (deviceInfo is BlinkM1Device) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val blinkM1Device = BlinkM1Device()
                        deviceInfo.copyOf(blinkM1Device)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: BlinkM1-RX DevcieSeriesType = ${blinkM1Device.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            blinkM1Device
                        )
                    }
                }

                deviceInfo.vid == 2 && deviceInfo.pid == DeviceAttrConstant.BOYAMIC2_RX_PID -> {
                    if (deviceInfo is BoYaMic2Device) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val boYaMic2Device = BoYaMic2Device()
                        deviceInfo.copyOf(boYaMic2Device)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: boYaMic2Device-RX DevcieSeriesType = ${boYaMic2Device.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            boYaMic2Device
                        )
                    }
                }

                deviceInfo.vid == 2 && deviceInfo.pid == DeviceAttrConstant.OMIC2_RX_PID -> {
                    if (deviceInfo is OMic2Device) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val oMic2Device = OMic2Device()
                        deviceInfo.copyOf(oMic2Device)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: oMic2Device-RX DevcieSeriesType = ${oMic2Device.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            oMic2Device
                        )
                    }
                }

                deviceInfo.vid == 2 && (deviceInfo.pid == DeviceAttrConstant.BOYAMAGIC_RX_PID || deviceInfo.pid == DeviceAttrConstant.BOYAMAGIC_RX_PID_DU) -> {
                    if (deviceInfo is BoYaMagicDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val boYaMagicDevice = BoYaMagicDevice()
                        deviceInfo.copyOf(boYaMagicDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: BoYaMagicDevice-RX DevcieSeriesType = ${boYaMagicDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            boYaMagicDevice
                        )
                    }
                }

                deviceInfo.vid == 2 && deviceInfo.pid == DeviceAttrConstant.MM1AI_RX_PID -> {
                    if (deviceInfo is MM1AiDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val mM1AiDevice = MM1AiDevice()
                        deviceInfo.copyOf(mM1AiDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: mM1AiDevice-RX DevcieSeriesType = ${mM1AiDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            mM1AiDevice
                        )
                    }
                }

                deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_NEO_FP_PID -> {
                    if (deviceInfo is WiTalkNeoFpDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val witalkNeoFpDevice = WiTalkNeoFpDevice()
                        deviceInfo.copyOf(witalkNeoFpDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: WiTalkNeoFpDevice DevcieSeriesType = ${witalkNeoFpDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            witalkNeoFpDevice
                        )
                    }
                }

                deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.WITALK9_NEO_PP_PID -> {
                    if (deviceInfo is WiTalkNeoPPDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val witalkNeoPPDevice = WiTalkNeoPPDevice()
                        deviceInfo.copyOf(witalkNeoPPDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: WiTalkNeoFpDevice DevcieSeriesType = ${witalkNeoPPDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            witalkNeoPPDevice
                        )
                    }
                }

                deviceInfo.vid == 2 && deviceInfo.pid == DeviceAttrConstant.BOYA_MINI_PRO_RX_PID -> {
                    if (deviceInfo is BoYaMiniProDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val boYaMiniProDevice = BoYaMiniProDevice()
                        deviceInfo.copyOf(boYaMiniProDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: BoYaMiniProDevice DevcieSeriesType = ${boYaMiniProDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            boYaMiniProDevice
                        )
                    }
                }

                deviceInfo.vid == 2 && deviceInfo.pid == DeviceAttrConstant.BOYA_AI_RECORD_RX -> {
                    if (deviceInfo is BoYaAiRecDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val boYaAiRecDevice = BoYaAiRecDevice()
                        deviceInfo.copyOf(boYaAiRecDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: boYaAiRecDevice DevcieSeriesType = ${boYaAiRecDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            boYaAiRecDevice
                        )
                    }
                }

                deviceInfo.vid == 2 && deviceInfo.pid == 36 -> {
                    if (deviceInfo is BoyaNotraSoloAttributesBean) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val soloDevice = BoyaNotraSoloAttributesBean()
                        deviceInfo.copyOf(soloDevice)
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            soloDevice
                        )
                    }
                }

                deviceInfo.vid == 2 && deviceInfo.pid == DeviceAttrConstant.BOYA_MINI_X_RX_PID -> {
                    if (deviceInfo is BoYaMiniXDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val boYaMiniXDevice = BoYaMiniXDevice()
                        deviceInfo.copyOf(boYaMiniXDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: boYaMiniXDevice DevcieSeriesType = ${boYaMiniXDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            boYaMiniXDevice
                        )
                    }
                }

                // This pid reuses BoYaMiniXDevice as its subclass, the same class as the branch
                // above.
                deviceInfo.vid == 1 && deviceInfo.pid == DeviceAttrConstant.SARAMONIC_AIR_SE_RX_PID -> {
                    if (deviceInfo is BoYaMiniXDevice) {
                        deviceInfo.lastOnlineTime = System.currentTimeMillis()
                    } else {
                        val boYaMiniXDevice = BoYaMiniXDevice()
                        deviceInfo.copyOf(boYaMiniXDevice)
                        LogUtil.e(
                            TAG,
                            "updateCDLinkDeviceDes: Example Mic Lite DevcieSeriesType = ${boYaMiniXDevice.deviceSeriesType}"
                        )
                        currentConnectedCFDLinkDevice.replace(
                            "${deviceInfo.vid}+${deviceInfo.pid}+${deviceInfo.ch_id}",
                            deviceInfo,
                            boYaMiniXDevice
                        )
                    }
                }

                else -> {
                    // Refreshing lastOnlineTime here makes each descriptor item count as a
                    // heartbeat for the sweep below.
                    deviceInfo.lastOnlineTime = System.currentTimeMillis()
                }
            }

            // For these raw pid values, isDeviceNameAttrs and isDeviceAliasAttrs are set to 0 on
            // every descriptor item, whatever its id.
            if (devicePid == 25 || devicePid == 30 || devicePid == 32||devicePid == 101) {
                deviceInfo.isDeviceNameAttrs = 0
                deviceInfo.isDeviceAliasAttrs = 0
            }

            LogUtil.e(
                TAG,
                "updateCDLinkDeviceDes: currentIndex=$currentIndex totalLen=$totalLen"
            )
            // The last item is the one with index totalLen - 1: with totalLen 12, index 11 marks
            // the device complete and sends onNewDeviceOnline. Any later item with a qualifying
            // index sends it again. A totalLen of 0 gives -1, so the first item already qualifies.
            if (currentIndex >= totalLen - 1) {
                deviceInfo.isInfoGainComplete = true
                listeners.forEach {
                    it.onNewDeviceOnline(deviceVid, devicePid, deviceChId)
                }
            }

        }

        // Runs even when the device was not found, so listeners still get a round of sweep
        // callbacks.
        updateCFDLinkDeviceList()
    }

    /**
     * Name, version, slice-size and serial updates follow one pattern: they set the fields,
     * refresh lastOnlineTime so the update counts as a heartbeat, then sweep. A device that is
     * unknown or has expired is ignored.
     */
    fun updateCDLinkDeviceName(vid: Int, pid: Int, ch_id: Int, deviceName: String) {
        getCFDLinkByID(vid, pid, ch_id)?.apply {
            this.deviceName = deviceName
            lastOnlineTime = System.currentTimeMillis()
        }
        updateCFDLinkDeviceList()
    }

    fun updateCDLinkDeviceVersionCode(
        vid: Int,
        pid: Int,
        ch_id: Int,
        mVersion: Int,
        sVersion: Int,
        hMVersion: Int,
        hSVersion: Int
    ) {
        val device = getCFDLinkByID(vid, pid, ch_id)
        device?.apply {
            this.mVersion = mVersion
            this.sVersion = sVersion
            this.hMVersion = hMVersion
            this.hSVersion = hSVersion
            lastOnlineTime = System.currentTimeMillis()
        }
        // Logged even when the device is unknown; both versions then print as null.
        LogUtil.e(
            "DeviceManager",
            "updateCDLinkDeviceVersionCode: software version = ${device?.version}  hardware version=${device?.hardwareVersion}"
        )
        updateCFDLinkDeviceList()
    }

    fun updateCFDLinkDeviceRequestSliceSize(
        vid: Int,
        pid: Int,
        ch_id: Int,
        requestSliceSize: Int,
        requestSliceAlignSize: Int
    ) {
        // Both slice values are stored exactly as reported, with no range check here.
        getCFDLinkByID(vid, pid, ch_id)?.apply {
            this.requestSliceSize =
                requestSliceSize
            this.requestSliceAlignSize = requestSliceAlignSize
            lastOnlineTime = System.currentTimeMillis()
        }

        updateCFDLinkDeviceList()
    }

    fun updateCFDLinkDeviceSnCode(vid: Int, pid: Int, ch_id: Int, snCode: String) {
        getCFDLinkByID(vid, pid, ch_id)?.apply {
            this.deviceSn = snCode
            lastOnlineTime = System.currentTimeMillis()
        }
        updateCFDLinkDeviceList()
    }

    /**
     * Unlike the other update methods, this neither refreshes lastOnlineTime nor sweeps
     * afterwards; only the sweep inside getCFDLinkByID runs.
     */
    fun updateDeviceAliasName(vid: Int, pid: Int, ch_id: Int, aliasName: String) {
        getCFDLinkByID(vid, pid, ch_id)?.apply {
            this.deviceAliasName = aliasName
        }
    }

    /**
     * Stores the language entry, then launches updateDeviceLanguageEntryTask in GlobalScope with
     * the device instance found now. Nothing happens for an unknown device.
     */
    @SuppressLint("SuspiciousIndentation")
    fun updateDeviceLanguageEntry(vid: Int, pid: Int, ch_id: Int, language: String) {
        getCFDLinkByID(vid, pid, ch_id)?.apply {
            this.languageEntry = language
            LogUtil.e(
                TAG,
                "languageEntry:  vid=$vid pid=$pid ch_id= $ch_id language= $language"
            )
            GlobalScope.launch {
                updateDeviceLanguageEntryTask(this@apply, vid, pid, ch_id)
            }
        }
    }

    /**
     * Acts only on attribute id 33, and only when the device still has isNeedGetAttrs == 1; any
     * other id is ignored, though the lookup and its sweep still run.
     */
    fun updateIsNeedGetAttrs(vid: Int, pid: Int, ch_id: Int, id: Int) {
        val device = getCFDLinkByID(vid, pid, ch_id)
        if (id == 33) {
            if (device != null) {
                if (device.isNeedGetAttrs == 1) {
                    GlobalScope.launch {
                        updateIsNeedGetAttrsTask(device)
                    }
                }
            }
        }
    }

}
