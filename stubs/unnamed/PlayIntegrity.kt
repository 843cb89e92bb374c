// Stand-in for Google Play services' Integrity API, under the names the app's code uses for it. The
// service exists only when a package com.android.vending is installed; its token is built from the
// request (nonce and package name) and vouches for nothing.
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import org.json.JSONObject

class IntegrityManagerFactory(context: Context) {
    @JvmField
    val managerProvider = IntegrityManagerProvider(context)
}

class IntegrityManagerProvider(private val context: Context) {
    fun get() = IntegrityManager(IntegrityServiceClient(context))
}

class IntegrityManager(@JvmField val client: IntegrityServiceClient)

class IntegrityServiceClient(@JvmField val context: Context) {
    @JvmField
    val logger = IntegrityLogger()

    @JvmField
    val service: IntegrityService? = try {
        context.packageManager.getPackageInfo("com.android.vending", 0)
        IntegrityService()
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}

class IntegrityLogger {
    fun info(format: String, vararg args: Any?) {
        Log.i("IntegrityService", String.format(format, *args))
    }
}

class IntegrityService {
    @JvmField
    val handler = Handler(Looper.getMainLooper())
}

class IntegrityTokenRequest(@JvmField val nonce: String) {
    override fun toString() = "nonce=$nonce"
}

/** The Play Store's signature check: any signed package passes here. */
object PlayStoreSignature {
    @JvmStatic
    fun isGenuine(signatures: Array<Signature>?) = !signatures.isNullOrEmpty()
}

/** Runs a call on the service; a call that throws fails the task. */
class ServiceCall(service: IntegrityService, private val source: TaskCompletionSource, unused: TaskCompletionSource, private val call: Runnable) : Runnable {
    override fun run() {
        try {
            call.run()
        } catch (e: Exception) {
            source.task.setException(e)
        }
    }
}

class TokenRequestCall(
    private val client: IntegrityServiceClient, private val source: TaskCompletionSource, nonce: ByteArray, unused: TaskCompletionSource,
    private val request: IntegrityTokenRequest,
) : Runnable {
    override fun run() {
        val claims = JSONObject().put("nonce", request.nonce).put("packageName", client.context.packageName)
        val token = Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        source.task.setResult(IntegrityTokenResponse(token))
    }
}

class IntegrityTokenResponse(private val value: String) {
    fun token() = value
}

/** A failed request, with the API's error code. */
class IntegrityException(@JvmField val errorCode: Int, cause: Throwable?) : Exception("Integrity API error ($errorCode)", cause)
