package com.lantario.auravault

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import unnamed.ChannelCallHandler
import unnamed.CredentialHelper
import unnamed.PasskeyMessageHandler
import unnamed.PluginHost

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        listOf("autofill", "integrity", "device_security", "widgets", "watch").forEachIndexed { kind, name ->
            MethodChannel(messenger, "com.lantario.auravault/$name").setMethodCallHandler(ChannelCallHandler(this, kind))
        }
        val api = CredentialHelper(PluginHost(this, applicationContext))
        repeat(9) { id ->
            BasicMessageChannel<Any?>(messenger, "com.lantario.auravault/passkeys.$id").setMessageHandler(PasskeyMessageHandler(api, id))
        }
    }
}
