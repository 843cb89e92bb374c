/*
 * Serves the Flutter method channels of MainActivity, one instance per channel, and picks the
 * handler group from kind. The autofill group keeps the credential list in private
 * SharedPreferences as AES-GCM encrypted JSON. The widget group stores a payload string in
 * preferences and then asks both home-screen widget providers to redraw. The integrity and watch
 * groups build asynchronous tasks and answer the channel through success and failure listeners,
 * while the security check answers at once with "rooted" or "ok".
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import android.view.autofill.AutofillManager

import com.lantario.auravault.AuraVaultFavoritesWidgetProvider
import com.lantario.auravault.AuraVaultTotpWidgetProvider
import com.lantario.auravault.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import javax.crypto.Cipher

import org.json.JSONArray
import org.json.JSONObject

/**
 * activity supplies the Context for preferences, system services and package lookups; kind is
 * fixed at construction, so one handler never serves two channels.
 */
class ChannelCallHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val PREFS_NAME_CACHE = "auravault_autofill_cache"
        private const val PREFS_NAME_WIDGETS = "auravault_widgets"
    }

    /**
     * Any kind outside 0 to 3, including negative values, is routed to the watch handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each instance serves one method channel, selected by kind
        when (kind) {
            0 -> handleAutofillChannel(call, result)
            1 -> handleIntegrityChannel(call, result)
            2 -> checkDeviceSecurity(call, result)
            3 -> handleWidgetChannel(call, result)
            else -> handleWatchChannel(call, result)
        }
    }

    private fun handleAutofillChannel(call: MethodCall, result: MethodChannel.Result) {
        val context: Context = activity
        when (call.method) {
            "clearCredentials" -> {
                // Removes both the encrypted entry and the plain "credentials" key, so nothing is
                // left whichever form was stored.
                context.getSharedPreferences(PREFS_NAME_CACHE, Context.MODE_PRIVATE).edit()
                    .remove("credentials_enc").remove("credentials").apply()
                result.success(null)
            }
            "openAutofillSettings" -> {
                try {
                    // Opens the system screen for choosing the autofill service, with this app's
                    // package in the data URI; any failure to start it, such as no activity
                    // handling the action, is reported as SETTINGS_ERROR.
                    val intent = Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE")
                    intent.data = Uri.parse("package:" + context.packageName)
                    context.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("SETTINGS_ERROR", "Cannot open autofill settings", null)
                }
            }
            "isAutofillServiceEnabled" -> {
                val autofillManager = context.getSystemService(AutofillManager::class.java)
                // A missing AutofillManager counts as not enabled, so the call always answers with
                // a Boolean; hasEnabledAutofillServices reports whether the enabled service
                // belongs to this app's package.
                result.success(autofillManager != null && autofillManager.hasEnabledAutofillServices())
            }
            "saveCredentials" -> {
                // Missing or mistyped fields are tolerated: an absent list gives no credentials,
                // id and name fall back to an empty string, and uris keeps only String entries, so
                // {"id": 5, "uris": ["a", 1]} yields id "" and uris ["a"].
                val rawCredentials = call.argument<List<Map<String, Any?>>>("credentials") ?: emptyList()
                val credentials = rawCredentials.map { map ->
                    Credential(
                        (map["id"] as? String) ?: "",
                        (map["name"] as? String) ?: "",
                        map["username"] as? String,
                        map["password"] as? String,
                        (map["uris"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    )
                }
                val array = JSONArray()
                for (credential in credentials) {
                    val obj = JSONObject()
                    obj.put("id", credential.id)
                    obj.put("name", credential.name)
                    // A null username or password is written as an empty string, so every stored
                    // object carries all five keys.
                    obj.put("username", credential.username ?: "")
                    obj.put("password", credential.password ?: "")
                    val uris = JSONArray()
                    for (uri in credential.uris) {
                        uris.put(uri)
                    }
                    obj.put("uris", uris)
                    array.put(obj)
                }
                val editor = context.getSharedPreferences(PREFS_NAME_CACHE, Context.MODE_PRIVATE).edit()
                val json = array.toString()
                // init gets no IV, so the cipher makes its own, which is read back from cipher.iv
                // after encryption. doFinal appends the GCM tag to the ciphertext, so a reader
                // must split off the IV and decrypt the rest with the same key.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, AutofillKeyStore.getKey())
                val encrypted = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
                val iv = cipher.iv
                // Stored as base64(iv || ciphertext)
                val encoded = Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
                // Writing the encrypted entry and removing the plain key in one edit leaves only
                // the encrypted copy once apply runs.
                editor.putString("credentials_enc", encoded).remove("credentials").apply()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleIntegrityChannel(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "requestIntegrityToken" ->
                requestIntegrityToken(call, result)
            else -> result.notImplemented()
        }
    }

    private fun requestIntegrityToken(call: MethodCall, result: MethodChannel.Result) {
        // Without a nonce the call fails at once with INVALID_ARGS and no integrity request is
        // made.
        val nonce = call.argument<String>("nonce")
        if (nonce == null) {
            result.error("INVALID_ARGS", "nonce is required", null)
            return
        }
        val appContext = activity.applicationContext
        // Integrity manager factory, created once and shared
        val factory = synchronized(IntegrityFactoryCache::class.java) {
            var cached = IntegrityFactoryCache.factory
            if (cached == null) {
                cached = IntegrityManagerFactory(appContext.applicationContext ?: appContext)
                IntegrityFactoryCache.factory = cached
            }
            cached
        }
        val integrityManager = factory.managerProvider.get()
        val request = IntegrityTokenRequest(nonce)
        val client = integrityManager.client
        val service = client.service
        // Each branch yields a PendingTask, so the same listeners are attached below whether the
        // request was sent or failed early; a missing service fails with code -2.
        val task: PendingTask = if (service == null) {
            failedTask(-2, null)
        } else {
            // Requests need an enabled, genuinely signed Play Store of a recent enough version
            val packageInfo = try {
                client.context.packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            val appInfo = packageInfo?.applicationInfo
            // A missing Play Store package, a disabled app, missing application info or a
            // signature that PlayStoreSignature rejects all give version 0. Version 0 is below the
            // required minimum, so the task fails with -14 before any request is sent.
            val versionCode =
                if (packageInfo != null && appInfo != null && appInfo.enabled && PlayStoreSignature.isGenuine(packageInfo.signatures)) {
                    packageInfo.versionCode
                } else {
                    0
                }
            if (versionCode < 82380000) {
                failedTask(-14, null)
            } else run {
                // The nonce must be URL-safe Base64 without line breaks; one that cannot be
                // decoded fails the task with -13, carrying the decode exception.
                val nonceBytes = try {
                    Base64.decode(request.nonce, Base64.URL_SAFE or Base64.NO_WRAP)
                } catch (e: IllegalArgumentException) {
                    return@run failedTask(-13, e)
                }
                client.logger.info("requestIntegrityToken(%s)", request)
                val source = TaskCompletionSource()
                // The request is posted to the service's handler; its outcome arrives through
                // source.task.
                service.handler.post(ServiceCall(service, source, source, TokenRequestCall(client, source, nonceBytes, source, request)))
                source.task
            }
        }
        // Both listeners receive the channel result, so the Dart call is answered from them once
        // the task settles, not from this method.
        task.addSuccessListener(ListenerAdapter(13, ChannelSuccessCallback(result, 0)))
        task.addFailureListener(ChannelFailureListener(result, 1))
    }

    private fun failedTask(errorCode: Int, cause: Throwable?): PendingTask {
        // Builds a task that already carries an IntegrityException with the given code and
        // optional cause, so early failures take the same listener path as service errors.
        val task = PendingTask()
        task.setException(IntegrityException(errorCode, cause))
        return task
    }

    private fun checkDeviceSecurity(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkDeviceSecurity" -> {
                result.success(getDeviceStatus())
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs four checks in order and returns "rooted" at the first hit, so later, costlier checks
     * such as starting a process run only when the earlier ones find nothing; "ok" comes only when
     * all pass.
     */
    private fun getDeviceStatus(): String {
        // 1. Check build tags for test keys (indicative of rooted / custom ROM)
        val buildTags = android.os.Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return "rooted"
        }

        // 2. Check for common su binary paths
        val suPaths = arrayOf(
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/dev/com.koushikdutta.superuser.daemon/"
        )
        for (path in suPaths) {
            if (java.io.File(path).exists()) {
                return "rooted"
            }
        }

        // 3. Check for Magisk and other root management apps by package name
        val rootPackages = arrayOf(
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global",
            "com.alephzain.framaroot"
        )
        val pm = activity.applicationContext.packageManager
        for (pkg in rootPackages) {
            try {
                // Finding any listed package installed counts as rooted; NameNotFoundException is
                // how absence is signalled.
                pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                return "rooted"
            } catch (_: PackageManager.NameNotFoundException) {
                // Not installed — continue checking
            }
        }

        // 4. Check if ro.debuggable is set to 1 (custom ROM indicator)
        try {
            val process = Runtime.getRuntime().exec(arrayOf("getprop", "ro.debuggable"))
            val reader = java.io.BufferedReader(java.io.InputStreamReader(process.inputStream, Charsets.UTF_8), 8192)
            // The reader is closed and the process destroyed in finally even if readLine throws,
            // and only the first output line, trimmed, is compared with "1".
            val line = try { reader.readLine() } finally { reader.close(); process.destroy() }
            if (line != null && line.trim() == "1") {
                return "rooted"
            }
        } catch (_: Exception) {
            // Ignore — cannot determine
        }

        return "ok"
    }

    private fun handleWidgetChannel(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "updateWidgets" -> {
                val payload = call.argument<String>("payload")
                if (payload == null) {
                    result.error("INVALID_ARGS", "payload (String) required", null)
                    return
                }
                // apply updates the in-memory preferences at once and writes to disk later, so
                // providers reading this file see the new payload when the broadcasts below
                // arrive.
                activity.applicationContext.getSharedPreferences(PREFS_NAME_WIDGETS, Context.MODE_PRIVATE).edit()
                    .putString("payload", payload).apply()
                broadcastWidgetUpdate(activity.applicationContext, AuraVaultTotpWidgetProvider::class.java)
                broadcastWidgetUpdate(activity.applicationContext, AuraVaultFavoritesWidgetProvider::class.java)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // Asks the given widget provider to redraw all of its placed widgets
    private fun broadcastWidgetUpdate(context: Context, provider: Class<*>) {
        // Looks up the widget ids placed for this provider and sends an explicit update broadcast
        // naming them; when no widgets are placed, nothing is sent.
        val appWidgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, provider))
        if (appWidgetIds.isNotEmpty()) {
            val intent = Intent(context, provider)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            context.sendBroadcast(intent)
        }
    }

    private fun handleWatchChannel(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "updateWatch" -> {
                val payload = call.argument<String>("payload")
                if (payload == null) {
                    result.error("INVALID_ARGS", "payload (String) required", null)
                    return
                }
                try {
                    // The payload goes into a data map together with the current time, so each put
                    // differs from the previous one even when the payload has not changed.
                    val watchDataMap = PutDataMapRequest.create()
                    val dataMap = watchDataMap.dataMap.map
                    dataMap["payload"] = payload
                    dataMap["timestamp"] = System.currentTimeMillis()
                    val request = watchDataMap.asPutDataRequest()
                    request.syncDeadline = 0L
                    val ctx = activity.applicationContext
                    // A new API client is built from the application context on every update; the
                    // put call is queued on its API manager, and its result is bridged through
                    // TaskResultListener into a TaskCompletionSource task whose listeners answer
                    // the channel.
                    val dataClient = WearableApiClient(ctx, Wearable.API, ApiOptions.NO_OPTIONS, ApiSettings.DEFAULT_SETTINGS).dataClient
                    val putTask = PutDataCall(dataClient, request)
                    dataClient.apiManager.execute(0, putTask)
                    val source = TaskCompletionSource()
                    putTask.setListener(TaskResultListener(putTask, source, Converters.IDENTITY))
                    val task = source.task
                    task.addSuccessListener(ListenerAdapter(14, ChannelSuccessCallback(result, 1)))
                    task.addFailureListener(ChannelFailureListener(result, 0))
                } catch (e: Exception) {
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
