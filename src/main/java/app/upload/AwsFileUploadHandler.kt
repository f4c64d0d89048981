/*
 * Bridges Flutter channels to one of two native jobs, picked by kind. With kind 0 it registers a
 * broadcast receiver for location-provider changes while the event stream is listened to. With any
 * other kind it keeps the event sink and serves method calls that start, resume or cancel S3
 * transfers. Each upload or download call first initializes the shared AwsTransferManager with
 * that call's credentials and region, then attaches a FileTransferListener that reports through a
 * callback or owner object. Handled branches reply with result.success(null) rather than an error,
 * even when no transfer starts.
 */
package app.upload

import app.bridge.UploadCallbackHandler
import app.location.ProviderStateReceiver
import app.upload2.AwsTransferManager
import app.upload2.FileTransferListener
import android.content.Context
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.wanmei.boyanotra.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

// kind 为 0 时监听定位服务开关，为 1 时处理 AWS 文件上传下载
class AwsFileUploadHandler(val kind: Int) : EventChannel.StreamHandler, MethodChannel.MethodCallHandler {
    /**
     * Must be assigned before any upload or download call, because init receives it; reading it
     * earlier throws.
     */
    lateinit var context: MainActivity
    /**
     * Only kind 0 reads this; while it is null, onListen and onCancel return without touching a
     * receiver.
     */
    var appContext: Context? = null
    /**
     * Holds the instance registered in onListen so that onCancel unregisters that same object.
     */
    var receiver: ProviderStateReceiver? = null
    /**
     * Null until onListen runs and again after onCancel; the cancel branches send their events
     * only while it is set.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Only kind 1 builds a transfer manager, and the method-call branches reach it through
     * transferManager!!, so they assume kind 1.
     */
    val transferManager: Lazy<AwsTransferManager>? = if (kind == 1) lazy { AwsTransferManager() } else null

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        when (kind) {
            0 -> {
                // 监听定位服务开关变化
                val context = appContext ?: return
                // Matches two action strings; the receiver is given the sink so it can forward
                // each change to Dart.
                val filter = IntentFilter("android.location.PROVIDERS_CHANGED").apply {
                    addAction("android.intent.action.PROVIDER_CHANGED")
                }
                val receiver = ProviderStateReceiver(eventSink)
                this.receiver = receiver
                // The exported flag lets broadcasts sent by the system or other apps reach this
                // receiver.
                ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            }
            else -> {
                Log.d(TAG, "EventChannel onListen.")
                this.eventSink = eventSink
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        when (kind) {
            0 -> {
                val context = appContext ?: return
                val receiver = receiver
                if (receiver != null) {
                    // Skipped when no receiver was registered, because unregistering an unknown
                    // receiver throws IllegalArgumentException.
                    context.unregisterReceiver(receiver)
                }
            }
            else -> {
                Log.d(TAG, "EventChannel onCancel.")
                this.eventSink = null
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        Log.d(TAG, "onMethodCall: $method")
        when (method) {
            "uploadFileToAws" -> {
                val taskId = call.argument<String?>("taskId")
                val filePath = call.argument<String?>("filePath")
                val s3Key = call.argument<String?>("s3Key")
                val bucket = call.argument<String?>("bucket")
                val accessKeyId = call.argument<String>("accessKeyId")
                val secretAccessKey = call.argument<String?>("secretAccessKey")
                val sessionToken = call.argument<String>("sessionToken")
                val region = call.argument<String>("region")
                val fileUuid = call.argument<String>("fileUuid")
                // False only when the argument is the string "0"; a missing value, null or the
                // integer 0 all give true.
                val isSave = !("0" == call.argument<Any?>("isSave"))
                Log.d(TAG, "onMethodCall: accessKeyId= $accessKeyId")
                // Without a secret nothing starts, yet the call still ends in success.
                if (secretAccessKey != null) {
                    val manager = transferManager!!.value
                    // Missing arguments pass through toString, so they arrive as the text "null"
                    // rather than as null.
                    manager.init(context, accessKeyId.toString(), secretAccessKey, sessionToken.toString(), region.toString())
                    val id = taskId.toString()
                    val path = filePath.toString()
                    val key = s3Key.toString()
                    val bucketName = bucket.toString()
                    // The callback carries this handler, fileUuid and isSave, and receives the
                    // upload's results.
                    val callback = UploadCallbackHandler(this, fileUuid, isSave)
                    try {
                        val transfer = manager.transferOrNull()
                        if (transfer == null) {
                            Log.e(HELPER_TAG, "uploadOrResume: S3 transfer is null,")
                            return result.success(null)
                        }
                        Log.d(HELPER_TAG, "uploadOrResume: filePath= $path")
                        Log.d(HELPER_TAG, "uploadOrResume resume size= " + transfer.getTransfersWithType(TransferType.UPLOAD).size)
                        // Resuming is tried first; a new upload is created only when resumeUpload
                        // returns false for this key and task id.
                        if (manager.resumeUpload(key, id, callback)) {
                            return result.success(null)
                        }
                        Log.d(HELPER_TAG, "uploadFile.")
                        // The listener gets the manager, callback and task id; the literal 1 is
                        // its type argument, where the download branch passes DOWNLOAD_FILE.
                        transfer.upload(bucketName, key, File(path))
                            .setTransferListener(FileTransferListener(manager, callback, id, 1))
                    } catch (e: Exception) {
                        Log.e(HELPER_TAG, "uploadOrResume Exception: ", e)
                        // Setup failures are reported through the callback under the task id
                        // instead of failing the method call.
                        callback.onError(id, e)
                    }
                }
                // Progress and errors go out as events; the call itself is answered once here.
                result.success(null)
            }
            "downloadFileFromAws" -> {
                val taskId = call.argument<String?>("taskId")
                val filePath = call.argument<String?>("filePath")
                val s3Key = call.argument<String?>("s3Key")
                val bucket = call.argument<String?>("bucket")
                val accessKeyId = call.argument<String>("accessKeyId")
                val secretAccessKey = call.argument<String?>("secretAccessKey")
                val sessionToken = call.argument<String>("sessionToken")
                val region = call.argument<String>("region")
                val fileUuid = call.argument<String>("fileUuid")
                Log.d(TAG, "onMethodCall: accessKeyId= $accessKeyId")
                if (secretAccessKey != null) {
                    val manager = transferManager!!.value
                    manager.init(context, accessKeyId.toString(), secretAccessKey, sessionToken.toString(), region.toString())
                    val id = taskId.toString()
                    val path = filePath.toString()
                    val key = s3Key.toString()
                    val bucketName = bucket.toString()
                    // Downloads report to this Triple of the handler, fileUuid and the raw
                    // filePath, which may be null, instead of an UploadCallbackHandler.
                    val owner = Triple(this, fileUuid, filePath)
                    val transfer = manager.transferOrNull()
                    if (transfer == null) {
                        Log.e(HELPER_TAG, "downloadFile: S3 transfer is null,")
                        return result.success(null)
                    }
                    Log.d(HELPER_TAG, "downloadFile.")
                    // Unlike uploads, there is no resume attempt; each call starts a fresh
                    // download into File(path).
                    transfer.download(bucketName, key, File(path))
                        .setTransferListener(FileTransferListener(manager, owner, id, FileTransferListener.DOWNLOAD_FILE))
                }
                result.success(null)
            }
            "cancelUploadFileToAws" -> {
                // Before any upload or download has initialized the manager, this is null, so the
                // cancel only logs and still succeeds.
                val transfer = transferManager!!.value.transferOrNull()
                if (transfer == null) {
                    Log.e(HELPER_TAG, "cancelTask: S3 transfer is null,")
                } else {
                    // TransferType.ANY cancels every transfer held by the utility, downloads
                    // included, not just one task.
                    transfer.cancelAllWithType(TransferType.ANY)
                }
                if (eventSink != null) {
                    // Tells Dart that an upload cancel happened: isUpload true, isError false,
                    // empty error text.
                    eventSink!!.success(mapOf(
                        "isUpload" to true,
                        "isError" to false,
                        "error" to ""
                    ))
                }
                result.success(null)
            }
            "cancelDownloadFileFromAws" -> {
                val transfer = transferManager!!.value.transferOrNull()
                if (transfer == null) {
                    Log.e(HELPER_TAG, "cancelTask: S3 transfer is null,")
                } else {
                    transfer.cancelAllWithType(TransferType.ANY)
                }
                if (eventSink != null) {
                    // Same event as the upload cancel, but with isUpload false so Dart can tell
                    // the two apart.
                    eventSink!!.success(mapOf(
                        "isUpload" to false,
                        "isError" to false,
                        "error" to ""
                    ))
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // transfer 为 lateinit，未初始化时返回 null
    private fun AwsTransferManager.transferOrNull(): TransferUtility? =
        try {
            transfer
        } catch (e: UninitializedPropertyAccessException) {
            null
        }

    companion object {
        /**
         * TAG marks channel-level logs; HELPER_TAG marks logs about transfer setup and cancelling.
         */
        private const val TAG: String = "AwsFileUploadChannel"
        private const val HELPER_TAG: String = "AwsFileUploadHelper"
    }
}
