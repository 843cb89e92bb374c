// Stand-in for the device's credential provider for passkeys: plain and in memory (static, so it
// outlives an activity). It answers on the main looper after the request; a request cancelled by
// then ends in a cancellation error.
package unnamed

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

class CredentialProvider : ProviderHandle {
    companion object {
        /** Passkeys: credential id to (rp id, user id). */
        @JvmField
        val passkeys = LinkedHashMap<String, Pair<String, String>>()

        /** Restore credentials: rp id to credential id. */
        @JvmField
        val restore = HashMap<String, String>()

        private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        private fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optJSONObject(it)?.getString("id") ?: a.getString(it) }

        /** A registration or assertion response for the credential, its client data carrying the challenge. */
        private fun response(id: String, type: String, options: JSONObject) = JSONObject().put("id", id).put("rawId", id)
            .put("type", "public-key").put("response", JSONObject().put("clientDataJSON",
                b64(JSONObject().put("type", type).put("challenge", options.getString("challenge")).toString().toByteArray()))).toString()
    }

    private fun answer(signal: CancellationSignal?, executor: Executor, callback: CredentialCallback, work: () -> Any?) {
        Handler(Looper.getMainLooper()).post {
            executor.execute {
                try {
                    if (signal?.isCanceled == true) throw CancellationException("The request was cancelled")
                    callback.onResult(work())
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }
        }
    }

    override fun onCreateCredential(context: Context, request: CreateKeyRequest, signal: CancellationSignal?, executor: Executor, callback: CredentialCallback) =
        answer(signal, executor, callback) {
            val options = JSONObject(request.json)
            val rp = options.getJSONObject("rp").getString("id")
            val id = b64(ByteArray(16).also(SecureRandom()::nextBytes))
            if (request.restore) restore[rp] = id else passkeys[id] = rp to options.getJSONObject("user").getString("id")
            response(id, "webauthn.create", options)
        }

    override fun onGetCredential(context: Context, request: GetRequest, signal: CancellationSignal?, executor: Executor, callback: CredentialCallback) =
        answer(signal, executor, callback) {
            val option = request.options[0]
            val options = JSONObject(if (option is RestoreOption) option.requestData.getString("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_REQUEST")!! else (option as GetKeyOption).json)
            val rp = options.getString("rpId")
            val allowed = ids(options.optJSONArray("allowCredentials"))
            val id = if (option is RestoreOption) restore[rp]
            else passkeys.entries.firstOrNull { it.value.first == rp && (allowed.isEmpty() || it.key in allowed) }?.key
            response(id ?: throw NoSuchElementException("No credential for $rp"), "webauthn.get", options)
        }

    override fun onClearCredential(request: ClearRequest, signal: CancellationSignal?, executor: Executor, callback: CredentialCallback) =
        answer(signal, executor, callback) { restore.clear(); null }

    /** An unknown credential is removed; an accepted list keeps only those ids for its rp and user. */
    override fun onSignal(signal: CredentialSignal, executor: Executor, callback: CredentialCallback) =
        answer(null, executor, callback) {
            val s = JSONObject(signal.json)
            val accepted = ids(s.optJSONArray("allAcceptedCredentialIds"))
            passkeys.entries.removeIf { (id, owner) ->
                owner.first == s.getString("rpId") &&
                    if (signal is UnknownCredentialSignal) id == s.getString("credentialId") else owner.second == s.getString("userId") && id !in accepted
            }
            null
        }
}
