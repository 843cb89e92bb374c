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

/** A data map request: asPutDataRequest() makes the put request. */
class PutDataMapRequest private constructor() {
    @JvmField
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(HashMap(dataMap.map))

    companion object {
        @JvmStatic
        fun create() = PutDataMapRequest()
    }
}

class DataMap {
    @JvmField
    val map = HashMap<String, Any?>()
}

class PutDataRequest(@JvmField val data: Map<String, Any?>) {
    @JvmField
    var syncDeadline = -1L
}

object Wearable {
    @JvmField
    val API = "Wearable.API"
}

object ApiOptions {
    @JvmField
    val NO_OPTIONS = "NO_OPTIONS"
}

object ApiSettings {
    @JvmField
    val DEFAULT_SETTINGS = "DEFAULT_SETTINGS"
}

class WearableApiClient(context: Context, api: Any, options: Any, settings: Any) {
    @JvmField
    val dataClient = DataClient(context)
}

class DataClient(val context: Context) {
    @JvmField
    val apiManager = ApiManager()
}

/** Runs calls on the main thread, after the caller has attached its listener. */
class ApiManager {
    fun execute(priority: Int, call: Runnable) {
        Handler(Looper.getMainLooper()).post(call)
    }
}

class PutDataCall(private val client: DataClient, private val request: PutDataRequest) : Runnable {
    private var listener: TaskResultListener? = null

    fun setListener(listener: TaskResultListener) {
        this.listener = listener
    }

    override fun run() {
        WearDataLayer.items.add(request.data)
        listener?.onResult(request.data)
    }
}

/** Completes the source with the call's converted result. */
class TaskResultListener(private val call: PutDataCall, private val source: TaskCompletionSource, private val convert: (Any?) -> Any?) {
    fun onResult(result: Any?) = source.task.setResult(convert(result))
}

object Converters {
    @JvmField
    val IDENTITY: (Any?) -> Any? = { it }
}
