/*
 * Stands in for the Dart side of the app's channels. Every channel name is prefixed with
 * com.lantario.auravault/, and send only returns after the main looper is drained, so handlers
 * that post their answer still reply in time. widgetRows turns a placed widget's view into short
 * strings that tests can compare.
 */
package com.lantario.auravault

import android.os.Looper
import android.view.View
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import java.security.Security
import keystore.AndroidKeyStore
import org.robolectric.Shadows.shadowOf

/** The Dart side: sends to what MainActivity registered and answers the reply once the main looper is idle. */
class Dart(val activity: MainActivity) {
    init {
        // Adds the keystore.AndroidKeyStore provider to the JVM; later Dart instances add it
        // again, which Security.addProvider ignores for a provider name already installed.
        Security.addProvider(AndroidKeyStore())
    }

    fun send(channel: String, message: Any?): Any? {
        // NO_REPLY stays if the handler never answers, which keeps silence apart from a null,
        // not-implemented reply.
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

/** The rows a placed TOTP widget shows: "locked", "empty", or one "label code seconds" line a row. */
fun widgetRows(view: View): List<String> {
    // Looks a view up by resource name at run time; the !! fails the caller if the layout lacks
    // that id.
    fun find(name: String) = view.findViewById<View>(view.resources.getIdentifier(name, "id", view.context.packageName))!!
    fun text(name: String) = (find(name) as TextView).text
    return when {
        find("widget_locked").visibility == View.VISIBLE -> listOf("locked")
        find("widget_empty").visibility == View.VISIBLE -> listOf("empty")
        else -> (1..4).filter { find("row$it").visibility == View.VISIBLE }
            .map { "${text("row${it}_name")} ${text("row${it}_code")} ${text("row${it}_remaining")}" }
    }
}
