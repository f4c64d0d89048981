package com.wanmei.boyanotra

import app.channel.ChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's activity: hosts the Flutter engine and registers the app's own channels and plugins on it.
 */
class MainActivity : FlutterActivity() {
    /** Speech, picture-in-picture and share; speech results go back to Dart on it. */
    lateinit var speechChannel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        speechChannel = MethodChannel(flutterEngine, "com.example.speech")
        speechChannel.setMethodCallHandler(ChannelHandler(this, 0))
    }
}
