package com.valvolia.device

import com.valvolia.device.bean.CFDLinkDevice

/**
 * Listener for DeviceManager events: attribute readiness, the once-a-second device list, device
 * online and offline.
 */
interface DeviceManagerListener {
    fun onAllDeviceAttributeReadyCallBack(isAllAttrReady: Boolean)

    fun onDeviceRefreshCallBack(devices: ArrayList<CFDLinkDevice>?)

    fun onDeviceUpdateTime(vid: Int, pid: Int, chId: Int, time: Long)

    fun onDeviceOffline(vid: Int, pid: Int, chId: Int)

    fun onNewDeviceOnline(vid: Int, pid: Int, chId: Int)
}
