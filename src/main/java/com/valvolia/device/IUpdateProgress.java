/*
 * Callbacks an implementer receives during firmware upgrades: preparation result, progress,
 * outcome, data requests and pacing.
 */
package com.valvolia.device;

public interface IUpdateProgress {
    //无线升级
    //准备固件
    void readySuccess();
    void readyFail();
    //更新固件
    void updateProgress(int progress);
    void updateSuccess();
    void updateFail();
    void requestData();

    //有线升级根据升级包不同，动态调整升级包给设备写入速度
    void pauseSendData();

}
