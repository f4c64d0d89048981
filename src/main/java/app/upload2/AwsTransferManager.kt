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
import com.wanmei.boyanotra.MainActivity

class AwsTransferManager {
    lateinit var transfer: TransferUtility
    /**
     * Must run before resumeUpload, because transfer is lateinit and throws until it is assigned.
     */
    fun init(activity: MainActivity, keyId: String, secretKey: String, sessionToken: String, region: String) {
        val sessionCredentials = BasicSessionCredentials(keyId, secretKey, sessionToken)
        val s3Client = AmazonS3Client(sessionCredentials, RegionUtils.a(region))
        // reads TransferUtility's static logger before the builder is set up
        TransferUtility.f
        val builder = TransferUtility.Builder()
        val appContext = activity.applicationContext
        builder.b = appContext
        builder.a = s3Client
        // The null check comes after assigning the builder, so a missing context throws before any
        // TransferUtility is built.
        if (appContext == null) {
            throw IllegalArgumentException("Context is required please set using .context(applicationContext)")
        }
        // Default options are used only when none were set on the builder.
        if (builder.c == null) {
            builder.c = TransferUtilityOptions()
        }
        transfer = TransferUtility(builder.a, builder.b, builder.c)
    }

    /**
     * Returns false when no unfinished upload has this key. Otherwise it attaches a listener that
     * reports under taskId.
     */
    fun resumeUpload(uploadKey: String, taskId: String, callback: UploadCallbackHandler): Boolean {
        // 获取传输任务列表
        val observer = transfer.e(TransferType.UPLOAD).firstOrNull {
            Log.d("AwsFileUploadHelper", "needResumeUpload key= ${it.c} ${it.f}")
            // Only the first match is resumed, and COMPLETED entries are skipped.
            it.c == uploadKey && it.f != TransferState.COMPLETED
        } ?: return false
        transfer.g(observer.a).a(ResumeTransferListener(this, callback, taskId))
        Log.d("AwsFileUploadHelper", "needResumeUpload start resume. ${observer.g}")
        return true
    }
}
