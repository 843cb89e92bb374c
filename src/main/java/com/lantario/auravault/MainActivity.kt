package com.lantario.auravault

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import unnamed.ChannelCallHandler

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        listOf("autofill", "integrity", "device_security", "widgets", "watch").forEachIndexed { kind, name ->
            MethodChannel(messenger, "com.lantario.auravault/$name").setMethodCallHandler(ChannelCallHandler(this, kind))
        }
    }
}
