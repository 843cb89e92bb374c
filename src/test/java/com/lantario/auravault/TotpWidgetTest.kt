/*
 * Checks the TOTP widget end to end: the widgets channel stores a JSON payload, a widget renders
 * it, and widgetRows reads the rows back. Codes are compared with an independent RFC 6238
 * computation. The refresh alarm is checked for its delay and intent action, and disabling the
 * provider must cancel it.
 */
package com.lantario.auravault

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TotpWidgetTest {
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val widgets = shadowOf(AppWidgetManager.getInstance(dart.activity))
    private val alarms = shadowOf(dart.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun show(payload: String): List<String> {
        dart.call("widgets", "updateWidgets", mapOf("payload" to payload))
        // Creates a new widget after the update, so the rows show how the stored payload renders
        // on first placement.
        return widgetRows(widgets.getViewFor(widgets.createWidget(AuraVaultTotpWidgetProvider::class.java, R.layout.widget_totp)))
    }

    /** RFC 6238's SHA1 code for the key "12345678901234567890" in the current 30 s step. */
    private fun expectedCode(): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("12345678901234567890".toByteArray(), "HmacSHA1")) }
        // The counter is the Unix time in whole 30 s steps, written as 8 big-endian bytes.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // Dynamic truncation: the low 4 bits of the last hash byte, 0 to 15, pick where the 4-byte
        // value is read.
        val offset = hash.last().toInt() and 0xf
        // Masking the top bit keeps the value non-negative, and % 1_000_000 keeps its low six
        // decimal digits.
        val code = (ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000
        // Pads to six digits and splits them as the widget does, for example 7 becomes "000 007".
        return "%06d".format(code).chunked(3).joinToString(" ")
    }

    @Test
    fun showsTheStoredCodesAndRefreshesThemByAlarm() {
        // Mail's secret, in lower case with spaces, must give the same code as expectedCode's key.
        // Padded uses "=" padding and 8 digits, shown as two groups of four, and the invalid
        // secret still gets a row, with dashes.
        val rows = show("""{"locked": false, "totp": [
            {"label": "Mail", "secret": "gezd gnbv gy3t qojq gezd gnbv gy3t qojq"},
            {"label": "Padded", "secret": "MZXW6===", "digits": 8},
            {"label": "Broken", "secret": "not base32!"}]}""")
        // Only the prefix is compared, since the remaining seconds follow the code.
        assertTrue(rows[0], rows[0].startsWith("Mail ${expectedCode()} "))
        assertTrue(rows[1], Regex("Padded \\d{4} \\d{4} \\d+").matches(rows[1]))
        assertTrue(rows[2], rows[2].startsWith("Broken ------ "))
        assertEquals(3, rows.size)

        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is due 30 s after the current elapsed realtime, not at the next step boundary.
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.triggerAtMs)
        assertEquals("com.lantario.auravault.action.WIDGET_TOTP_REFRESH", shadowOf(alarm.operation).savedIntent.action)
        // ACTION_APPWIDGET_DISABLED, delivered through onReceive, cancels the refresh alarm.
        AuraVaultTotpWidgetProvider().onReceive(dart.activity, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun showsLockedOrEmpty() {
        assertEquals(listOf("locked"), show("""{"locked": true, "totp": []}"""))
        assertEquals(listOf("empty"), show("""{"locked": false, "totp": []}"""))
        // A payload that is not JSON is shown as locked, not empty.
        assertEquals(listOf("locked"), show("not json"))
    }

    @Test
    fun updateWidgetsRedrawsThePlacedWidget() {
        val id = widgets.createWidget(AuraVaultTotpWidgetProvider::class.java, R.layout.widget_totp)
        // A widget placed before any update shows locked.
        assertEquals(listOf("locked"), widgetRows(widgets.getViewFor(id)))
        // updateWidgets also redraws widgets that are already placed, not only new ones.
        assertEquals(listOf(null), dart.call("widgets", "updateWidgets", mapOf("payload" to """{"locked": false, "totp": []}""")))
        assertEquals(listOf("empty"), widgetRows(widgets.getViewFor(id)))
        assertEquals("INVALID_ARGS", (dart.call("widgets", "updateWidgets") as List<*>)[0])
    }
}
