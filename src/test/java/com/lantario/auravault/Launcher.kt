/*
 * Turns JSON text into the plain maps, lists and nulls that the channel handlers expect. It prints
 * each reply in a readable form and prints the widget's rows after every widgets call, so the
 * effect of a script line shows right below it.
 */
package com.lantario.auravault

import android.appwidget.AppWidgetManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: builds MainActivity under Robolectric, places a TOTP widget, then plays the
 * Dart side from the file named by -Dcalls, one `<channel> <method> <JSON arguments>` a line.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    /**
     * Converts org.json values recursively; JSONObject.NULL becomes Kotlin null so handlers never
     * see that sentinel.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun start() {
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val widgets = shadowOf(AppWidgetManager.getInstance(dart.activity))
        val widgetId = widgets.createWidget(AuraVaultTotpWidgetProvider::class.java, R.layout.widget_totp)
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank() || line.startsWith("#")) return@forEachLine
            // Appending "" guarantees three parts: "watch updateWatch" gives an empty third part,
            // which becomes null arguments below, while the limit of 3 keeps spaces inside the
            // JSON intact.
            val (channel, method, arguments) = (line.trim().split(Regex("\\s+"), 3) + "").take(3)
            val reply = dart.call(channel, method, plain(if (arguments.isEmpty()) null else JSONTokener(arguments).nextValue()))
            // Reads the reply by the stub's shape; anything that is not a list, such as
            // Dart.NO_REPLY, is printed as it is.
            println("$channel $method -> " + when {
                reply == null -> "not implemented"
                reply !is List<*> -> reply
                reply.size == 1 -> "value ${reply[0]}"
                else -> "error ${reply[0]}: ${reply[1]}"
            })
            // Only widgets calls reprint the rows, read from the single widget created at start.
            if (channel == "widgets") widgetRows(widgets.getViewFor(widgetId)).forEach { println("  widget: $it") }
        }
    }
}
