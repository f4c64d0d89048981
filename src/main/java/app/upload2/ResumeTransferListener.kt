/*
 * Forwards callbacks from a resumed upload to an UploadCallbackHandler under taskId. COMPLETED
 * becomes onSuccess, progress becomes a fraction from 0 to 1, and errors are passed on.
 */
package app.upload2

import android.util.Log
import app.bridge.UploadCallbackHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState

/**
 * Reports under the task id, not under the upload key.
 */
class ResumeTransferListener(
    val owner: AwsTransferManager,
    val callback: UploadCallbackHandler,
    val taskId: String,
) : TransferListener {
    override fun onStateChanged(id: Int, state: TransferState) {
        Log.d("AwsFileUploadHelper", "needResumeUpload onStateChanged: $state ${Thread.currentThread().name}")
        if (state == TransferState.COMPLETED) {
            Log.d("AwsFileUploadHelper", "needResumeUpload completed.")
            callback.onSuccess(taskId)
        } else if (state == TransferState.FAILED) {
            Log.e("AwsFileUploadHelper", "needResumeUpload failed.")
        }
    }
    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        // Truncates to a whole percent: 333 of 1000 bytes gives 0.33. A zero total (an empty
        // file) counts as whole, 1.0.
        val value = (if (bytesTotal == 0L) 100L else bytesCurrent * 100 / bytesTotal) / 100.0
        Log.d("AwsFileUploadHelper", "needResumeUpload onProgressChanged: $value")
        callback.onProgress(taskId, value)
    }
    override fun onError(id: Int, ex: Exception) {
        Log.e("AwsFileUploadHelper", "needResumeUpload onError: ", ex)
        // The transfer id is dropped, so the callback sees only the task id and the exception.
        callback.onError(taskId, ex)
    }
}
