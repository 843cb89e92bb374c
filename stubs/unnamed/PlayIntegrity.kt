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

/** The integrity manager factory. */
class sh0(context: Context) {
    @JvmField
    val e: Any = xv0(context)
}

class xv0(private val context: Context) {
    fun b(): Any = lv0(IntegrityServiceClient(context))
}

/** The integrity manager. */
class lv0(@JvmField val a: IntegrityServiceClient)

class IntegrityServiceClient(@JvmField val c: Context) {
    @JvmField
    val a = IntegrityLogger()

    @JvmField
    val e: IntegrityService? = try {
        c.packageManager.getPackageInfo("com.android.vending", 0)
        IntegrityService()
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
}

class IntegrityLogger {
    fun a(format: String, vararg args: Any?) {
        Log.i("IntegrityService", String.format(format, *args))
    }
}

class IntegrityService {
    private val handler = Handler(Looper.getMainLooper())

    fun a(): Handler = handler
}

/** The token request. */
class vv0(@JvmField val a: String) {
    override fun toString() = "nonce=$a"
}

/** The Play Store's signature check: any signed package passes here. */
object rv0 {
    @JvmStatic
    fun a(signatures: Array<Signature>?) = !signatures.isNullOrEmpty()
}

/** Runs a call on the service; a call that throws fails the task. */
class iw0(service: IntegrityService, private val source: en0, unused: en0, private val call: Runnable) : Runnable {
    override fun run() {
        try {
            call.run()
        } catch (e: Exception) {
            source.a.setException(e)
        }
    }
}

/** The token call. */
class qv0(
    private val client: IntegrityServiceClient, private val source: en0, nonce: ByteArray, unused: en0,
    private val request: vv0,
) : Runnable {
    override fun run() {
        val claims = JSONObject().put("nonce", request.a).put("packageName", client.c.packageName)
        val token = Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        source.a.setResult(IntegrityTokenResponse(token))
    }
}

class IntegrityTokenResponse(private val value: String) {
    fun token() = value
}

/** A failed request, with the API's error code. */
class l10(@JvmField val errorCode: Int, cause: Throwable?) : Exception("Integrity API error ($errorCode)", cause)
