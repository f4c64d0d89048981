/*
 * Callback contract through which the Solo file manager reports list, transfer-info, byte-chunk,
 * completion and error events; SoloFileTransfer implements it and passes each report on to the
 * plugin's own callback.
 */
package com.valvolia.device.my_interface

import com.valvolia.device.bean.BoyaNotraSoloFileTransferBean

/**
 * What BoYaNotraSoloFileManager reports while it lists and transfers the Solo's files.
 */
interface ParseDataResult {
    fun success(fileName: String)

    fun transFailed(fileName: String)

    fun errorReport(errorCode: Int)

    fun recordingFilename(fileName: String)

    fun onGetFileInfoList(fileList: ArrayList<BoyaNotraSoloFileTransferBean>)

    /**
     * Variant that also carries a total byte size for all the listed files.
     */
    fun onGetFileInfoList(fileList: ArrayList<BoyaNotraSoloFileTransferBean>, allFileSize: Long)

    fun onGetFileTransferInfo(fileIndex: Int, transferSize: Long, transCount: Int, packetCount: Int)

    fun fileBytes(serialNumber: Int, allFileSize: Long, fileBytesSize: Int, fileBytes: ByteArray, isResend: Boolean)

    fun supplementaryData()

    fun receiveComplete(spendSeconds: Int)
}
