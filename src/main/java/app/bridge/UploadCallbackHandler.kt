/*
 * Forwards upload callbacks for one file to Flutter as event maps through the handler's event
 * sink. Every event carries taskId, fileUuid and isSave.
 */
package app.bridge

import android.util.Log
import app.upload.AwsFileUploadHandler

class UploadCallbackHandler {

    @JvmField
    val uploadHandler: AwsFileUploadHandler

    @JvmField
    val fileUuid: String

    /**
     * Mutable, so a change after construction appears in later events.
     */
    @JvmField
    var isSave: Boolean = false

    constructor(uploadHandler: AwsFileUploadHandler, fileUuid: String, isSave: Boolean) {
        this.uploadHandler = uploadHandler
        this.fileUuid = fileUuid
        this.isSave = isSave
    }

    fun onError(taskId: String, error: Exception) {
        Log.d("AwsFileUploadChannel", "UploadCallback onError taskId= $taskId ${error.message}")
        // With no listener attached, the event is dropped rather than queued.
        val eventSink = this.uploadHandler.eventSink ?: return
        // isUpload plus isError let the Dart side tell an upload failure from a progress event.
        val payload = mapOf(
            "isUpload" to true,
            "isError" to true,
            "taskId" to taskId,
            "fileUuid" to this.fileUuid,
            "error" to error.localizedMessage,
            "isSave" to this.isSave
        )
        eventSink.success(payload)
    }

    fun onProgress(taskId: String, progress: Double) {
        val eventSink = this.uploadHandler.eventSink ?: return
        // Progress is passed through unchanged, without scaling or clamping.
        val payload = mapOf(
            "isUpload" to true,
            "isError" to false,
            "progress" to progress,
            "taskId" to taskId,
            "fileUuid" to this.fileUuid,
            "isSave" to this.isSave
        )
        eventSink.success(payload)
    }

    /**
     * Success only logs, so Flutter receives no completion event from here.
     */
    fun onSuccess(taskId: String) {
        Log.d("AwsFileUploadChannel", "UploadCallback onSuccess taskId= $taskId")
    }
}
