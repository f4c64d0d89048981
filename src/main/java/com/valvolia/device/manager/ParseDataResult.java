package com.valvolia.device.manager;

import java.util.List;

/**
 * 文件解析过程中的各种情况的响应
 */
public interface ParseDataResult {
    void success(String msg);

    /**
     * Failure is reported as an int code, while transFailed carries a text message.
     */
    void errorReport(int fileIdentification);

    void listName(List<String> fileList);

    /**
     * 文件的大小、校验码等信息
     * @param fileIndex 文件索引
     * @param md5 校验码
     * @param fileByteLength 文件大小
     */
    void fileSizeAndMd5(int fileIndex, String md5, int fileByteLength);

    /**
     * startIndex is a long, so offsets beyond the int range can be passed.
     */
    void fileBytes(int indexStartPut, long startIndex, int length, byte[] fileBytes);

    void realTimeFileBytes(byte[] fileBytes);

    void recordingFilename(String fileName);

    void receiveComplete(String md5ToStr);

    void transFailed(String msg);
}
