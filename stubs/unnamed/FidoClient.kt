// Stand-in for Google Play services' FIDO client, under the names the app's code uses for it: the
// availability call answers, on the main looper, whether the device is secure (KeyguardManager).
package unnamed

import android.app.KeyguardManager
import android.content.Context
import android.os.Handler
import android.os.Looper

open class ApiClient(private val context: Context) {
    fun execute(kind: Int, call: TaskCall): PendingTask {
        val source = TaskCompletionSource()
        Handler(Looper.getMainLooper()).post { call.call.run(context, source) }
        return source.task
    }
}

class PlayServicesClient(context: Context, apiKey: CredentialHelper?, options: ClientOptions, settings: ClientSettings) : ApiClient(context) {
    companion object {
        @JvmField
        val API_KEY: CredentialHelper? = null
    }
}

class MapperFunction(kind: Int)

class ClientSettings(mapper: MapperFunction, looper: Looper)

class ClientOptions

object ClientOptionsDefaults {
    @JvmField
    val NONE = ClientOptions()
}

class ApiFeature

object FeatureList {
    @JvmField
    val CREDENTIAL_FEATURE = ApiFeature()
}

class TaskCall(@JvmField val call: ApiCallFunction)

class TaskCallBuilder {
    @JvmField
    var call: ApiCallFunction? = null

    @JvmField
    var features: Array<ApiFeature>? = null

    @JvmField
    var methodKey = 0

    fun build() = TaskCall(call!!)

    companion object {
        @JvmStatic
        fun builder() = TaskCallBuilder()
    }
}

/** The availability call: is a user-verifying platform authenticator there, i.e. is the device secure. */
class ApiCallFunction {
    fun run(context: Context, source: TaskCompletionSource) = source.task.setResult(context.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure)
}
