/*
 * Public singleton facade whose instance methods forward to the package-private P2831UpdateUtils
 * singleton, plus a static parser for version strings.
 */
package com.selteren.ble2;

public class BlinkMeUpdateUtils {
  private BlinkMeUpdateUtils() {
  }

  public static BlinkMeUpdateUtils getInstance() {
    // JVM class initialization creates INSTANCE once, on first use of the holder.
    return BlinkMeUpdateUtilsHolder.INSTANCE;
  }
  /**
   * Drops the first character, splits the rest on dots and returns major * 255 + minor, so V1.2
   * gives 1 * 255 + 2 = 257; parts after the second are ignored, and fewer than two numeric parts
   * throws.
   */
  public static int transformVersion(String versionStr) {
    String[] arr = versionStr.substring(1,versionStr.length()).split("\\.");
    return Integer.parseInt(arr[0]) * 255 + Integer.parseInt(arr[1]);
  }

  public static class BlinkMeUpdateUtilsHolder {
    private static final BlinkMeUpdateUtils INSTANCE = new BlinkMeUpdateUtils();

    private BlinkMeUpdateUtilsHolder() {
    }
  }
  public void blockingCFDLinkData(boolean blockingCFDLinkData) {
    P2831UpdateUtils.getInstance().blockingCFDLinkData(blockingCFDLinkData);
  }

  public boolean isStartUpdate() {
    return P2831UpdateUtils.getInstance().isStartUpdate();
  }

  public void recBlinkMeAck(byte[] blinkMeAck) {
    P2831UpdateUtils.getInstance().recBlinkMeAck(blinkMeAck);
  }

  public void setNeedUpdateTerminal(boolean needUpdateTerminal) {
    P2831UpdateUtils.getInstance().setNeedUpdateTerminal(needUpdateTerminal);
  }

  public void setOtaUpdatePath(String otaUpdatePath) {
    P2831UpdateUtils.getInstance().setOtaUpdatePath(otaUpdatePath);
  }

  public void setSleepMsTime(int sleep_ms) {
    P2831UpdateUtils.getInstance().setSleepMsTime(sleep_ms);
  }

  public void setStartUpgradeDelayTime(int startUpgradeDelayTime) {
    P2831UpdateUtils.getInstance().setStartUpgradeDelayTime(startUpgradeDelayTime);
  }

  public void startUpdateBlinkMe(String path, int startUpgradeDelayTime) {
    // The static delay is set before the call, so startUpdateBlinkMe waits this many milliseconds
    // before sending.
    P2831UpdateUtils.startUpgradeDelay = startUpgradeDelayTime;
    P2831UpdateUtils.getInstance().startUpdateBlinkMe(path);
  }
}
