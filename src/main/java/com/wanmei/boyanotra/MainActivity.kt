package com.wanmei.boyanotra

import app.channel.ChannelHandler
import app.pay.PayChannel
import app.upload.AwsFileUploadHandler
import com.belraro.native_sync.NativeSyncPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The app's activity: hosts the Flutter engine and registers the app's own channels and plugins on it.
 */
class MainActivity : FlutterActivity() {
    /** Speech, picture-in-picture and share; speech results go back to Dart on it. */
    lateinit var speechChannel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // As the generated plugin registrant would: the device plugin (native_sync and its six event streams).
        flutterEngine.plugins.add(NativeSyncPlugin())
        speechChannel = MethodChannel(flutterEngine, "com.example.speech")
        speechChannel.setMethodCallHandler(ChannelHandler(this, 0))
        val aws = AwsFileUploadHandler(1).also { it.context = this }
        MethodChannel(flutterEngine, "com.example.awsFileUpload").setMethodCallHandler(aws)
        EventChannel(flutterEngine, "com.example.awsFileUploadEvent").setStreamHandler(aws)
        EventChannel(flutterEngine, "flutter.baseflow.com/geolocator_service_updates_android")
            .setStreamHandler(AwsFileUploadHandler(0).also { it.appContext = applicationContext })
        MethodChannel(flutterEngine, "com.example.pay").setMethodCallHandler(PayChannel(this))
    }
}
