package app.bridge

import android.util.Log
import io.flutter.plugin.common.EventChannel.EventSink
import app.upload.AwsFileUploadHandler

class UploadCallbackHandler {

    @JvmField
    val restarterFactory: Any

    @JvmField
    val taskId: Any

    @JvmField
    var attached: Boolean = false

    constructor(uploadHandler: AwsFileUploadHandler, fileUuid: String, isSave: Boolean) {
        this.restarterFactory = uploadHandler
        this.taskId = fileUuid
        this.attached = isSave
    }

    fun onError(taskId: String, error: Exception) {
        val uploadHandler = this.restarterFactory as AwsFileUploadHandler
        Log.d("AwsFileUploadChannel", "UploadCallback onError taskId= $taskId ${error.message}")
        // Without a sink, the error is only logged and no event is sent.
        val eventSink = uploadHandler.eventSink as EventSink? ?: return
        // The taskId argument is the upload's id, while fileUuid and isSave come from the
        // constructor.
        val payload = mapOf(
            "isUpload" to true,
            "isError" to true,
            "taskId" to taskId,
            "fileUuid" to (this.taskId as String),
            "error" to error.localizedMessage,
            "isSave" to this.attached
        )
        eventSink.success(payload)
    }

    fun onProgress(taskId: String, progress: Double) {
        val eventSink = (this.restarterFactory as AwsFileUploadHandler).eventSink as EventSink? ?: return
        val payload = mapOf(
            "isUpload" to true,
            "isError" to false,
            "progress" to progress,
            "taskId" to taskId,
            "fileUuid" to (this.taskId as String),
            "isSave" to this.attached
        )
        eventSink.success(payload)
    }

    fun onSuccess(taskId: String) {
        Log.d("AwsFileUploadChannel", "UploadCallback onSuccess taskId= $taskId")
    }
}
