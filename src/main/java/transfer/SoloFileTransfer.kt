/*
 * Adapts the Solo file manager's callbacks to the plugin's ParseDataResult. attach installs this
 * singleton as the manager's callback, the request methods send command codes with intToBytes
 * arguments, and each callback converts its report and forwards it to the stored plugin callback.
 * requestFileSizeMd5 must run before a transfer completes, because it stores the file index and
 * name that receiveComplete later reports. Reports that arrive before attach are dropped, since
 * the plugin callback is still null.
 */
package transfer

import android.content.Context
import com.valvolia.device.bean.BoyaNotraSoloFileTransferBean
import com.valvolia.device.bean.FileName
import com.valvolia.device.manager.BoYaNotraSoloFileManager
import com.valvolia.device.manager.ParseDataResult
import com.valvolia.device.my_interface.ParseDataResult as SoloParseDataResult

/**
 * The Solo's (pid 36) file requests for the plugin: sends them through BoYaNotraSoloFileManager and hands its
 * reports on to the plugin's [ParseDataResult]. A file is named by its index in the list, which the plugin passes as
 * the timestamp; the Solo's checksum is a crc32 and goes in the md5 argument.
 */
class SoloFileTransfer private constructor() : SoloParseDataResult {
    private var parseDataResult: ParseDataResult? = null

    fun attach(context: Context, parseDataResult: ParseDataResult) {
        this.parseDataResult = parseDataResult
        BoYaNotraSoloFileManager.setParseDataResultCallBack(this)
    }

    fun requestFileList(isReqAllFilesByte: Boolean) {
        // The command code is 0x86 when isReqAllFilesByte is set and 0x80 otherwise; the payload
        // is empty and isTransFile is false, unlike the other requests.
        BoYaNotraSoloFileManager.sendValueToDevice(if (isReqAllFilesByte) 0x86 else 0x80, byteArrayOf(), isTransFile = false)
    }

    fun requestFileSizeMd5(timestamp: Int) {
        BoYaNotraSoloFileManager.mCurrentFileIndex = timestamp
        BoYaNotraSoloFileManager.fileName = timestamp.toString()
        BoYaNotraSoloFileManager.sendValueToDevice(0x81, BoYaNotraSoloFileManager.intToBytes(timestamp))
    }

    fun requestFile(timestamp: Int, offset: Int) {
        // The payload is intToBytes of the index followed by intToBytes of the offset.
        BoYaNotraSoloFileManager.sendValueToDevice(
            0x82,
            BoYaNotraSoloFileManager.intToBytes(timestamp) + BoYaNotraSoloFileManager.intToBytes(offset)
        )
    }

    override fun success(fileName: String) {
        parseDataResult?.success(fileName)
    }

    override fun transFailed(fileName: String) {
        parseDataResult?.transFailed(fileName)
    }

    override fun errorReport(errorCode: Int) {
        parseDataResult?.errorReport(errorCode)
    }

    override fun recordingFilename(fileName: String) {
        parseDataResult?.recordingFilename(fileName)
    }

    override fun onGetFileInfoList(fileList: ArrayList<BoyaNotraSoloFileTransferBean>) {
        parseDataResult?.listName(fileList.map { FileName(it.getMType().toInt(), it.getMIndex()) }, null)
    }

    override fun onGetFileInfoList(fileList: ArrayList<BoyaNotraSoloFileTransferBean>, allFileSize: Long) {
        parseDataResult?.listName(fileList.map { FileName(it.getMType().toInt(), it.getMIndex()) }, allFileSize)
    }

    override fun onGetFileTransferInfo(fileIndex: Int, transferSize: Long, transCount: Int, packetCount: Int) {
        // The crc32 arrives as transCount and is rendered as eight zero-padded lowercase hex
        // digits, so 255 becomes "000000ff" and -1 becomes "ffffffff"; the last argument is always
        // 0.
        parseDataResult?.fileSizeAndMd5(transferSize.toInt(), "%08x".format(transCount), packetCount, 0)
    }

    override fun fileBytes(serialNumber: Int, allFileSize: Long, fileBytesSize: Int, fileBytes: ByteArray, isResend: Boolean) {
        parseDataResult?.fileBytes(serialNumber, allFileSize, fileBytesSize, fileBytes)
    }

    override fun supplementaryData() {
    }

    override fun receiveComplete(spendSeconds: Int) {
        // Reports the name stored by requestFileSizeMd5, which is the index as text; the elapsed
        // seconds are discarded.
        parseDataResult?.receiveComplete(BoYaNotraSoloFileManager.fileName)
    }

    companion object {
        private val instance = SoloFileTransfer()

        @JvmStatic
        fun getInstance() = instance
    }
}
