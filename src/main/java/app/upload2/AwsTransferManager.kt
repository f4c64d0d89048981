/*
 * Builds an S3 TransferUtility from temporary session credentials and resumes an earlier upload
 * found by its object key. init must run before resumeUpload, because transfer is a lateinit set
 * only in init; an earlier call throws UninitializedPropertyAccessException. Resumed uploads
 * report through a ResumeTransferListener bound to the caller's task id.
 */
package app.upload2

import android.util.Log
import app.bridge.UploadCallbackHandler
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions
import com.amazonaws.regions.RegionUtils
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.wanmei.boyanotra.MainActivity

class AwsTransferManager {
    lateinit var transfer: TransferUtility
    fun init(activity: MainActivity, keyId: String, secretKey: String, sessionToken: String, region: String) {
        val sessionCredentials = BasicSessionCredentials(keyId, secretKey, sessionToken)
        val s3Client = AmazonS3Client(sessionCredentials, RegionUtils.getRegion(region))
        // The setting s3.endpoint points the client at another S3 server (path-style: the bucket stays in the path).
        System.getProperty("s3.endpoint")?.let {
            s3Client.setEndpoint(it)
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        val builder = TransferUtility.builder()
        val appContext = activity.applicationContext
        builder.context(appContext)
        builder.s3Client(s3Client)
        // This check comes after context() has already been handed the value, but it still runs
        // before build, so a null context never yields a TransferUtility.
        if (appContext == null) {
            throw IllegalArgumentException("Context is required please set using .context(applicationContext)")
        }
        // Default options: none are set elsewhere.
        builder.transferUtilityOptions(TransferUtilityOptions())
        transfer = builder.build()
    }

    /**
     * Picks the first stored upload whose key matches and whose state is anything but COMPLETED,
     * FAILED included; returns false when none is found, true once resume has been requested.
     */
    fun resumeUpload(uploadKey: String, taskId: String, callback: UploadCallbackHandler): Boolean {
        // 获取传输任务列表
        val observer = transfer.getTransfersWithType(TransferType.UPLOAD).firstOrNull {
            Log.d("AwsFileUploadHelper", "needResumeUpload key= ${it.key} ${it.state}")
            it.key == uploadKey && it.state != TransferState.COMPLETED
        } ?: return false
        // The listener is attached to the observer that resume returns, after the resume call has
        // been issued.
        transfer.resume(observer.id).setTransferListener(ResumeTransferListener(this, callback, taskId))
        Log.d("AwsFileUploadHelper", "needResumeUpload start resume. ${observer.absoluteFilePath}")
        return true
    }
}
