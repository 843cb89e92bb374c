package unnamed

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** What the passkey channels call. */
interface PasskeyApi

/** The plug-in's host: the attached activity, if any, and the application context. */
class PluginHost(@JvmField val activity: Activity?, @JvmField val applicationContext: Context?)

/** The passkey API; holds the signal of the latest register or authenticate request, for cancel. */
class CredentialHelper(@JvmField val host: PluginHost) : PasskeyApi {
    @JvmField
    var cancellationSignal: CancellationSignal? = null

    fun sendSignal(signal: CredentialSignal, result: PasskeyResult) =
        ProviderFactory.findForSignal(ProviderFactory(host.applicationContext!!, 0), signal)!!
            .onSignal(signal, DirectExecutor(), ResultCallback(18, result))

    /** Registers a restore credential from creation options; the backup flag is not used here. */
    fun createRestoreCredential(json: String, cloudBackup: Boolean?, result: RegisterRestoreResult) {
        val context = host.activity ?: host.applicationContext!!
        val request = CreateKeyRequest(json, true)
        ProviderFactory.findForCreate(ProviderFactory(context, 0), request)!!
            .onCreateCredential(context, request, null, DirectExecutor(), CallbackAdapter(16, result))
    }

    /** WebAuthn options JSON from the Dart side's positional arguments, in the order it sends them. */
    companion object {
        private fun credentials(ids: List<*>?) = JSONArray(ids.orEmpty().map { JSONObject().put("type", "public-key").put("id", it) })

        @JvmStatic
        @Throws(JSONException::class)
        fun buildCreationOptions(
            challenge: String, rp: RelyingPartyOptions, user: UserOptions, selection: SelectionOptions?,
            algorithms: List<*>?, timeout: Long?, attestation: String?, exclude: List<*>?,
        ): JSONObject = JSONObject().put("challenge", challenge)
            .put("rp", JSONObject().put("id", rp.id).put("name", rp.name))
            .put("user", JSONObject().put("id", user.id).put("name", user.name).put("displayName", user.displayName))
            .put("authenticatorSelection", selection?.run {
                JSONObject().put("authenticatorAttachment", attachment).put("residentKey", residentKey)
                    .put("userVerification", userVerification)
            })
            .put("pubKeyCredParams", JSONArray(algorithms.orEmpty().map { JSONObject().put("type", "public-key").put("alg", it) }))
            .put("timeout", timeout).put("attestation", attestation).put("excludeCredentials", credentials(exclude))

        @JvmStatic
        @Throws(JSONException::class)
        fun buildRequestOptions(challenge: String, rpId: String, timeout: Long?, userVerification: String?, allow: List<*>?): JSONObject =
            JSONObject().put("challenge", challenge).put("rpId", rpId).put("timeout", timeout)
                .put("userVerification", userVerification).put("allowCredentials", credentials(allow))

        /** Extra options: a JSON object whose members are copied over the options. */
        @JvmStatic
        @Throws(JSONException::class)
        fun applyOptions(options: JSONObject, extra: String?) {
            val members = JSONObject(extra ?: return)
            members.keys().forEach { options.put(it, members.get(it)) }
        }
    }
}

class RelyingPartyOptions(val id: String, val name: String?)

class UserOptions(val id: String, val name: String, val displayName: String?)

class SelectionOptions(val attachment: String?, val residentKey: String?, val userVerification: String?)

/** A creation request; restore marks a restore credential. */
class CreateKeyRequest @JvmOverloads constructor(@JvmField val json: String, @JvmField val restore: Boolean = false)

class GetKeyOption(@JvmField val json: String)

class RestoreOption(
    @JvmField val type: String, @JvmField val requestData: Bundle, candidateQueryData: Bundle,
    systemProviderRequired: Boolean, allowedProviders: Set<*>, priority: Int,
)

class GetRequest(@JvmField val options: List<*>, @JvmField val preferImmediatelyAvailable: Boolean)

class ClearRequest

open class CredentialSignal(@JvmField val json: String)

class UnknownCredentialSignal(json: String) : CredentialSignal(json)

class AcceptedCredentialsSignal(json: String) : CredentialSignal(json)

/** A credential provider; it answers through the callback on the executor. */
interface ProviderHandle {
    fun onCreateCredential(context: Context, request: CreateKeyRequest, signal: CancellationSignal?, executor: Executor, callback: CredentialCallback)
    fun onGetCredential(context: Context, request: GetRequest, signal: CancellationSignal?, executor: Executor, callback: CredentialCallback)
    fun onClearCredential(request: ClearRequest, signal: CancellationSignal?, executor: Executor, callback: CredentialCallback)
    fun onSignal(signal: CredentialSignal, executor: Executor, callback: CredentialCallback)
}

/** Finds the device's credential provider, the one for every request. */
class ProviderFactory(context: Context, flags: Int) {
    companion object {
        @JvmStatic
        fun findForCreate(factory: ProviderFactory, request: CreateKeyRequest): ProviderHandle? = CredentialProvider()

        @JvmStatic
        fun findForGet(factory: ProviderFactory, request: GetRequest): ProviderHandle? = CredentialProvider()

        @JvmStatic
        fun findForClear(factory: ProviderFactory, type: String): ProviderHandle? = CredentialProvider()

        @JvmStatic
        fun findForSignal(factory: ProviderFactory, signal: CredentialSignal): ProviderHandle? = CredentialProvider()
    }
}

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}

class NoCreateProviderException(message: String) : Exception(message)

class CreateUnsupportedException(message: String) : Exception(message)

class NoGetProviderException(message: String) : Exception(message)

class NoClearProviderException : Exception()

object Checks {
    @JvmStatic
    fun failState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun failArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

object ExceptionUtils {
    @JvmStatic
    fun raise(e: Throwable): Nothing = throw e
}
