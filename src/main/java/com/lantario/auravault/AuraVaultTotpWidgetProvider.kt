/*
 * Drives a home-screen widget that shows up to four TOTP codes, each with the seconds left in its
 * period, using state loaded from WidgetStore. onUpdate redraws the given widget instances and
 * arms a one-shot alarm. The alarm's broadcast arrives in onReceive, which redraws every instance
 * and arms the next alarm, so refreshes chain every 30 seconds until onDisabled cancels the
 * pending alarm. updateWidget chooses between the locked, empty and list panels. For each shown
 * row, computeTotpOrMask derives the code from the entry's Base32 secret, period, digit count and
 * HMAC algorithm.
 */
package com.lantario.auravault

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import unnamed.TotpEntry
import unnamed.WidgetState
import unnamed.WidgetStore

/**
 * Home-screen widget listing TOTP codes. All data is read from [WidgetStore].
 *
 * Codes are computed on-device from the cached secrets (Base32 secret,
 * HMAC-based one-time password) and the widget refreshes every 30 seconds.
 */
class AuraVaultTotpWidgetProvider : AppWidgetProvider() {

    /**
     * Redraws only the ids passed in, then starts the refresh chain.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
        // Schedule next update in 30s so codes refresh without a home screen tap.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AuraVaultTotpWidgetProvider::class.java).apply {
            action = "com.lantario.auravault.action.WIDGET_TOTP_REFRESH"
        }
        // The same request code, component and action are used here, in onReceive and in
        // onDisabled, so all three build an equal PendingIntent. Because of that, each new set
        // replaces the earlier alarm instead of adding another one, and cancel finds the alarm.
        val pending = PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // ELAPSED_REALTIME does not wake the device, so while the device sleeps the next refresh
        // waits until it wakes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 30_000, pending)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super routes the standard widget broadcasts to onUpdate and onDisabled, while the
        // refresh action is handled below.
        super.onReceive(context, intent)
        if (intent.action == "com.lantario.auravault.action.WIDGET_TOTP_REFRESH") {
            val mgr = AppWidgetManager.getInstance(context)
            // The alarm intent carries no widget ids, so every placed instance of this provider is
            // looked up and redrawn.
            val ids = mgr.getAppWidgetIds(ComponentName(context, AuraVaultTotpWidgetProvider::class.java))
            for (id in ids) updateWidget(context, mgr, id)
            // re-schedule
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pending = PendingIntent.getBroadcast(
                context, REQUEST_CODE,
                Intent(context, AuraVaultTotpWidgetProvider::class.java).apply {
                    action = "com.lantario.auravault.action.WIDGET_TOTP_REFRESH"
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 30_000, pending)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(
            context, REQUEST_CODE,
            Intent(context, AuraVaultTotpWidgetProvider::class.java).apply {
                action = "com.lantario.auravault.action.WIDGET_TOTP_REFRESH"
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Runs when the last instance is removed; cancelling the alarm ends the refresh chain.
        alarmManager.cancel(pending)
    }

    companion object {
        const val REQUEST_CODE = 0

        @JvmStatic
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
            // State is reloaded on every redraw, so lock or entry changes show up at the next
            // tick.
            val state: WidgetState = WidgetStore.load(context)
            val views = RemoteViews(context.packageName, R.layout.widget_totp)

            // Tap anywhere on the widget to open the app.
            val launchIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?: Intent()
            // If the package has no launch intent, an empty Intent is wrapped instead.
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, REQUEST_CODE, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            when {
                // The locked state takes precedence over entries, and each branch leaves exactly
                // one of the three panels visible.
                state.locked -> {
                    views.setViewVisibility(R.id.widget_locked, View.VISIBLE)
                    views.setViewVisibility(R.id.widget_empty, View.GONE)
                    views.setViewVisibility(R.id.widget_list, View.GONE)
                }
                state.entries.isEmpty() -> {
                    views.setViewVisibility(R.id.widget_locked, View.GONE)
                    views.setViewVisibility(R.id.widget_empty, View.VISIBLE)
                    views.setViewVisibility(R.id.widget_list, View.GONE)
                }
                else -> {
                    views.setViewVisibility(R.id.widget_locked, View.GONE)
                    views.setViewVisibility(R.id.widget_empty, View.GONE)
                    views.setViewVisibility(R.id.widget_list, View.VISIBLE)

                    // Only four row slots exist, so entries beyond the fourth are not shown.
                    val rowIds = listOf(
                        Triple(R.id.row1, R.id.row1_name, R.id.row1_code) to R.id.row1_remaining,
                        Triple(R.id.row2, R.id.row2_name, R.id.row2_code) to R.id.row2_remaining,
                        Triple(R.id.row3, R.id.row3_name, R.id.row3_code) to R.id.row3_remaining,
                        Triple(R.id.row4, R.id.row4_name, R.id.row4_code) to R.id.row4_remaining,
                    )
                    rowIds.forEachIndexed { i, (triple, remainId) ->
                        val (rowId, nameId, codeId) = triple
                        val entry: TotpEntry? = state.entries.getOrNull(i)
                        if (entry == null) {
                            // Unused slots are hidden; for example, two entries leave rows 3 and 4
                            // gone.
                            views.setViewVisibility(rowId, View.GONE)
                            return@forEachIndexed
                        }
                        val digits = entry.digits
                        val period = entry.period
                        views.setViewVisibility(rowId, View.VISIBLE)
                        views.setTextViewText(nameId, entry.label)
                        val code = computeTotpOrMask(entry.secret, digits, period, entry.algorithm)
                        views.setTextViewText(codeId, code)
                        val remaining = remainingSeconds(period)
                        // Shown as a bare number of seconds, from 1 up to the period.
                        views.setTextViewText(remainId, "$remaining")
                    }
                }
            }

            appWidgetManager.updateAppWidget(widgetId, views)
        }

        // Returns the current code split in two halves, or a row of dashes if the secret can't be decoded.
        private fun computeTotpOrMask(secret: String, digits: Int, period: Int, algorithm: String): String {
            val now = System.currentTimeMillis()
            // Normalises the secret to upper case and strips spaces and trailing '=' padding so
            // the alphabet lookup matches; for example, "ab cd==" becomes "ABCD".
            val cleaned = secret.uppercase(Locale.ROOT).replace(" ", "").trimEnd('=')

            // Base32 decode; null for an empty secret or an invalid character
            val key: ByteArray? = if (cleaned.isEmpty()) null else {
                val out = ByteArrayOutputStream()
                var buffer = 0
                var bitsLeft = 0
                var valid = true
                for (ch in cleaned) {
                    val value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch)
                    if (value < 0) {
                        valid = false
                        break
                    }
                    // Each character adds 5 bits, and once 8 or more bits are pending, one byte is
                    // written from the top. Tracing it: the first character leaves bitsLeft at 5,
                    // and the second brings it to 10, so bitsLeft becomes 2 and buffer shr 2
                    // yields the first byte. Fewer than 8 bits left over at the end are dropped.
                    buffer = (buffer shl 5) or value
                    if (bitsLeft + 5 >= 8) {
                        bitsLeft -= 3
                        out.write((buffer shr bitsLeft) and 0xff)
                    } else {
                        bitsLeft += 5
                    }
                }
                if (valid) out.toByteArray() else null
            }

            var code: String? = null
            if (key != null) {
                // A non-positive period falls back to 30 s. The counter counts whole periods since
                // the epoch; for example, 59 s with a step of 30 gives 1. It is then written as an
                // 8-byte big-endian value.
                val step = if (period > 0) period else 30
                val counter = now / 1000L / step
                val message = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(counter).array()
                // Any algorithm name other than SHA256 or SHA512 falls back to HmacSHA1.
                val macName = when (algorithm.uppercase(Locale.ROOT)) {
                    "SHA256" -> "HmacSHA256"
                    "SHA512" -> "HmacSHA512"
                    else -> "HmacSHA1"
                }
                val mac = Mac.getInstance(macName)
                mac.init(SecretKeySpec(key, macName))
                val hash = mac.doFinal(message)
                // Dynamic truncation
                val offset = hash[hash.size - 1].toInt() and 0xf
                // The low 4 bits of the last hash byte pick an offset from 0 to 15. The four bytes
                // starting there form a 31-bit integer with the top bit cleared.
                val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
                    ((hash[offset + 1].toInt() and 0xff) shl 16) or
                    ((hash[offset + 2].toInt() and 0xff) shl 8) or
                    (hash[offset + 3].toInt() and 0xff)
                // The modulus is 10^digits, for example 1,000,000 for 6 digits. padStart restores
                // leading zeros, so a result of 42 becomes "000042".
                var modulus = 1L
                for (k in 0 until digits) {
                    modulus *= 10L
                }
                code = ((binary.toLong() and 0x7fffffffL) % modulus).toString().padStart(digits, '0')
            }

            return if (!code.isNullOrEmpty()) {
                // Splits the code at half its length, rounded down: "123456" becomes "123 456",
                // and a 7-digit code becomes "123 4567".
                val half = code.length / 2
                code.substring(0, half) + " " + code.substring(half)
            } else {
                "-".repeat(digits)
            }
        }

        private fun remainingSeconds(period: Int): Int {
            val step = if (period <= 0) 30 else period
            // Returns the seconds until the current period ends, in the range 1 to step. For
            // example, at epoch second 1000 with a step of 30, 1000 % 30 is 10, so 20 seconds
            // remain.
            return step - (System.currentTimeMillis() / 1000L).toInt() % step
        }
    }
}
