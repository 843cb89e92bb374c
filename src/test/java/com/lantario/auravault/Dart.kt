package com.lantario.auravault

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import java.security.Security
import keystore.AndroidKeyStore
import org.robolectric.Shadows.shadowOf

/** The Dart side: sends to what MainActivity registered and answers the reply once the main looper is idle. */
class Dart(val activity: MainActivity) {
    init {
        Security.addProvider(AndroidKeyStore())
    }

    fun send(channel: String, message: Any?): Any? {
        var reply: Any? = NO_REPLY
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.lantario.auravault/$channel", message) { reply = it }
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    fun call(channel: String, method: String, arguments: Any? = null) = send(channel, MethodCall(method, arguments))

    companion object {
        const val NO_REPLY = "no reply"
    }
}
