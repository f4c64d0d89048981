/*
 * Callback set through which file parsing reports each stage: file listing, size and checksum,
 * byte chunks, completion, and failures.
 */
package com.valvolia.device.manager;

import com.valvolia.device.bean.FileName;
import com.valvolia.device.bean.TagTimeModel;

import java.util.List;

/**
 * 文件解析过程中的各种情况的响应
 */
public interface ParseDataResult {
    void success(String msg);

    void errorReport(int fileIdentification);

    /**
     * allFileSize is a boxed Long, so it can be null, unlike the other size values.
     */
    void listName(List<FileName> fileList, Long allFileSize);

    /**
     * 文件的大小、校验码等信息
     * @param fileSize 文件大小
     * @param md5 校验码
     * @param allSerialNumber 数据包总数
     * @param packetSize 每包字节数
     */
    void fileSizeAndMd5(int fileSize, String md5, int allSerialNumber, int packetSize);

    void fileBytes(int indexStartPut, long startIndex, int length, byte[] fileBytes);

    void realTimeFileBytes(byte[] fileBytes);

    void recordingFilename(String fileName);

    void receiveComplete(String md5ToStr);

    void transFailed(String msg);

    void requestTagAndTime(int recDuration, List<TagTimeModel> tagTimeList);
}
