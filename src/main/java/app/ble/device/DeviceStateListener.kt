/*
 * Handles devices going online and offline. An online event notifies the manager on the main
 * thread, sets the offline timeout to 3 and replaces the watcher job in manager.watcherJob. An
 * offline event disconnects BLE, clears the connection fields and cancels pending commands.
 */
package app.ble.device

import android.util.Log
import manager.BleManagerHolder
import com.valvolia.device.DeviceManager
import com.valvolia.device.DeviceManagerListener
import com.valvolia.device.bean.CFDLinkDevice
import com.valvolia.device.manager.BoYaAiRedFileManager
import com.selteren.ble2.SoakBle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.ArrayList

internal class DeviceStateListener(private val manager: DeviceBridgePlugin) : DeviceManagerListener {
    override fun onNewDeviceOnline(vid: Int, pid: Int, index: Int) {
        // runBlocking holds the calling thread until notifyDeviceOnline finishes on the main
        // thread, so the watcher below starts only after it.
        runBlocking(Dispatchers.Main) {
            manager.notifyDeviceOnline(vid, pid)
        }
        DeviceManager.setDeviceOfflineTimeOut(3)
        // 取消上一次的观察任务后重新启动
        manager.watcherJob?.cancel()
        // The job is kept in manager.watcherJob so the next online event can cancel it, which leaves
        // one watcher running at a time.
        manager.watcherJob = GlobalScope.launch(Dispatchers.IO) {
            deviceUpdateWatcher(vid, pid, index, manager)
        }
    }

    override fun onDeviceOffline(vid: Int, pid: Int, index: Int) {
        Log.d("TAG", "onDeviceOffline: 设备离线")

        // 断开连接设备
        val deviceBle = BleManagerHolder.INSTANCE
        val devices = deviceBle.allConnectedDevice
        // disConnectBle runs only when some device is connected, but the state below is reset
        // either way.
        if (devices.isNotEmpty()) {
            SoakBle.getInstance().disConnectBle()
        }

        manager.attributesLoaded = false
        manager.connectedDevice = null
        BoYaAiRedFileManager.cancelAllPendingCommands()
    }

    override fun onAllDeviceAttributeReadyCallBack(ready: Boolean) {
    }

    override fun onDeviceRefreshCallBack(list: ArrayList<CFDLinkDevice>?) {}

    override fun onDeviceUpdateTime(vid: Int, pid: Int, index: Int, currTime: Long) {}
}
