/*
 * Tracks whether the BLE and HID transports are connected, and calls
 * CFDLinkNativeJni.initCFDLPlatform whenever a disconnect leaves both down. Every entry point is
 * synchronized on the class, so each flag update and the check that follows happen together.
 * Reinit runs again on every disconnect that finds both flags false, including repeated
 * disconnects.
 */
package com.valvolia.device;

import com.valvolia.device.utils.LogUtil;

public final class CFDLinkTransportCoordinator {
  private static final String TAG = "CFDLinkTransportCoordinator";

  private static boolean bleConnected;
  private static boolean hidConnected;

  private CFDLinkTransportCoordinator() {}

  public static synchronized void onBleConnected() {
    bleConnected = true;
  }

  public static synchronized void onBleDisconnected() {
    bleConnected = false;
    tryReInitIfAllDisconnected();
  }

  public static synchronized void onHidConnected() {
    hidConnected = true;
  }

  public static synchronized void onHidDisconnected() {
    hidConnected = false;
    tryReInitIfAllDisconnected();
  }

  /**
   * Called only from the synchronized disconnect methods, so it always runs under the class lock.
   */
  private static void tryReInitIfAllDisconnected() {
    if (!bleConnected && !hidConnected) {
      LogUtil.e(TAG, "all transports disconnected, reInitCFDLPlatform");
      CFDLinkNativeJni.initCFDLPlatform();
    }
  }
}
