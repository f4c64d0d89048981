/*
 * Relays TransferUtility callbacks for one transfer, choosing the path by uploadOrDownload. In
 * DOWNLOAD_FILE mode the owner is a Triple of handler, file uuid and file path, and progress and
 * error maps go to the handler's event sink. In every other mode, success, progress and error go
 * to an UploadCallbackHandler under taskId. In both modes a FAILED state is only logged.
 */
package app.upload2

import android.util.Log
import app.bridge.UploadCallbackHandler
import app.upload.AwsFileUploadHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState

/**
 * DOWNLOAD_FILE expects owner to be a Triple, and any other direction expects an
 * UploadCallbackHandler. A mismatched owner throws ClassCastException on the first callback.
 */
class FileTransferListener(
    manager: AwsTransferManager,
    val owner: Any?,
    val taskId: String,
    val uploadOrDownload: Int) : TransferListener {
    companion object {
        /**
         * Only 0 selects the download path; every other value is handled as an upload.
         */
        const val DOWNLOAD_FILE = 0
    }
    override fun onStateChanged(id: Int, state: TransferState) {
        if (uploadOrDownload == DOWNLOAD_FILE) {
            Log.d("AwsFileUploadHelper", "downloadFile onStateChanged State: $state")
            if (state == TransferState.COMPLETED) {
                Log.d("AwsFileUploadHelper", "downloadFile completed.")
                val holder = owner as Triple<*, *, *>
                // the channel only logs on success
                holder.first as AwsFileUploadHandler
                Log.d("AwsFileUploadChannel", "UploadCallback onSuccess taskId= $taskId")
            } else if (state == TransferState.FAILED) {
                Log.e("AwsFileUploadHelper", "downloadFile failed.")
            }
        } else {
            Log.d("AwsFileUploadHelper", "uploadFile onStateChanged State: $state")
            // Upload success goes to the handler under the task id, not the transfer id.
            if (state == TransferState.COMPLETED) {
                Log.d("AwsFileUploadHelper", "uploadFile completed.")
                (owner as UploadCallbackHandler).onSuccess(taskId)
            } else if (state == TransferState.FAILED) {
                Log.e("AwsFileUploadHelper", "uploadFile failed.")
            }
        }
    }
    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        if (uploadOrDownload == DOWNLOAD_FILE) {
            // Integer division truncates to a whole percent before scaling: 512 of 1024 bytes
            // gives 50, then 0.5. A bytesTotal of zero (an empty file) counts as whole, 1.0.
            val percentage = if (bytesTotal == 0L) 100L else (bytesCurrent * 100 / bytesTotal)
            val value = percentage / 100.0
            Log.d("AwsFileUploadHelper", "downloadFile onProgressChanged: $value")
            val holder = owner as Triple<*, *, *>
            // eventSink may be null, and then the progress update is dropped.
            val eventSink = (holder.first as AwsFileUploadHandler).eventSink
            if (eventSink != null) {
                // fileUuid and filePath come from the Triple's second and third slots, and either
                // may be null.
                eventSink.success(
                    mapOf(
                        "isUpload" to false,
                        "isError" to false,
                        "progress" to value,
                        "taskId" to taskId,
                        "fileUuid" to holder.second as String?,
                        "filePath" to holder.third as String?
                    )
                )
            }
        } else {
            // The upload path uses the same whole-percent truncation: 1 of 3 bytes gives 33, then
            // 0.33.
            val percentage = if (bytesTotal == 0L) 100L else (bytesCurrent * 100 / bytesTotal)
            val value = percentage / 100.0
            Log.d("AwsFileUploadHelper", "uploadFile onProgressChanged: $value")
            (owner as UploadCallbackHandler).onProgress(taskId, value)
        }
    }
    override fun onError(id: Int, ex: Exception) {
        if (uploadOrDownload == DOWNLOAD_FILE) {
            Log.e("AwsFileUploadHelper", "downloadFile onError: ", ex)
            val holder = owner as Triple<*, *, *>
            val channel = holder.first as AwsFileUploadHandler
            Log.d("AwsFileUploadChannel", "UploadCallback onError taskId= $taskId ${ex.message}")
            val eventSink = channel.eventSink
            if (eventSink != null) {
                // Download error events carry neither progress nor filePath. The error entry holds
                // the exception's localized message, which may be null.
                eventSink.success(
                    mapOf(
                        "isUpload" to false,
                        "isError" to true,
                        "taskId" to taskId,
                        "fileUuid" to holder.second as String?,
                        "error" to ex.localizedMessage
                    )
                )
            }
        } else {
            // The upload path passes the exception object itself, and the transfer id is not
            // forwarded.
            Log.e("AwsFileUploadHelper", "uploadFile onError: ", ex)
            (owner as UploadCallbackHandler).onError(taskId, ex)
        }
    }
}
