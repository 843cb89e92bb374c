package unnamed

import android.content.Context
import org.json.JSONObject

data class TotpEntry(val label: String, val secret: String, val digits: Int, val period: Int, val algorithm: String)

data class WidgetState(val locked: Boolean, val entries: List<TotpEntry>)

/** Reads the widget payload that the widgets channel stores; none or an unreadable one reads as locked. */
object WidgetStore {
    @JvmStatic
    fun load(context: Context): WidgetState = try {
        val json = JSONObject(context.getSharedPreferences("auravault_widgets", 0).getString("payload", null)!!)
        val totp = json.getJSONArray("totp")
        WidgetState(json.getBoolean("locked"), (0 until totp.length()).map { i ->
            val entry = totp.getJSONObject(i)
            TotpEntry(
                entry.optString("label"), entry.getString("secret"), entry.optInt("digits", 6),
                entry.optInt("period", 30), entry.optString("algorithm", "SHA1"),
            )
        })
    } catch (_: Exception) {
        WidgetState(true, emptyList())
    }
}
