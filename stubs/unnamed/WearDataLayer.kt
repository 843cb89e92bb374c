// Stand-in for Google Play services' Wear data layer, under the names the app's code uses for it:
// data items put by this device land in WearDataLayer.items, and no watch is reached.
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper

object WearDataLayer {
    @JvmField
    val items = ArrayList<Map<String, Any?>>()
}

/** A data map request: f holds the map, j() makes the put request. */
class m7 private constructor() {
    @JvmField
    val f: Any = tl()

    fun j() = PutDataRequest(HashMap((f as tl).a))

    companion object {
        @JvmStatic
        fun m() = m7()
    }
}

/** The data map. */
class tl {
    @JvmField
    val a = HashMap<String, Any?>()
}

/** A put request; g is its sync deadline. */
class PutDataRequest(@JvmField val data: Map<String, Any?>) {
    @JvmField
    var g = -1L
}

object ws0 {
    @JvmField
    val a = "Wearable.API"
}

object vs0 {
    @JvmField
    val c = "NO_OPTIONS"
}

object iz {
    @JvmField
    val c = "DEFAULT_SETTINGS"
}

/** Makes the data client, h. */
class ns(context: Context, api: Any, options: Any, settings: Any) {
    @JvmField
    val h = DataClient(context)
}

class DataClient(val context: Context) {
    @JvmField
    val a = ApiManager()
}

/** Runs calls on the main thread, after the caller has attached its listener. */
class ApiManager {
    fun b(priority: Int, call: Runnable) {
        Handler(Looper.getMainLooper()).post(call)
    }
}

/** The put call. */
class f11(private val client: DataClient, private val request: PutDataRequest) : Runnable {
    private var listener: sx0? = null

    fun a(listener: sx0) {
        this.listener = listener
    }

    override fun run() {
        WearDataLayer.items.add(request.data)
        listener?.onResult(request.data)
    }
}

/** Completes the source with the call's converted result. */
class sx0(private val call: f11, private val source: en0, private val convert: (Any?) -> Any?) {
    fun onResult(result: Any?) = source.a.setResult(convert(result))
}

object q5 {
    @JvmField
    val l: (Any?) -> Any? = { it }
}
