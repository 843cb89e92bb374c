package unnamed

import io.flutter.plugin.common.BasicMessageChannel.Reply

/** An error with the code and details the Dart side gets. */
class PasskeyError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Exception(message)

/** Answers one passkey message, pigeon style: [value], or [code, message, details]. */
open class PasskeyResult(private val list: ArrayList<Any?>, private val reply: Reply<Any?>) {
    @JvmOverloads
    fun success(value: Any? = null) {
        list.add(value)
        reply.reply(list)
    }

    /** Any failure other than a PasskeyError answers its class's simple name and its message. */
    fun error(e: Throwable) {
        list.addAll(if (e is PasskeyError) listOf(e.code, e.message, e.details) else listOf(e.javaClass.simpleName, e.message, null))
        reply.reply(list)
    }
}

class CheckAvailabilityResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)
class RegisterResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)
class AuthenticateResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)
class SignalUnknownResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)
class SignalAcceptedResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)
class RegisterRestoreResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)
class AuthenticateRestoreResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)
class ClearRestoreResult(list: ArrayList<Any?>, reply: Reply<Any?>) : PasskeyResult(list, reply)

/** A provider's answer: the response JSON (null for a clear or a signal), or a failure. */
interface CredentialCallback {
    fun onResult(result: Any?)
    fun onError(e: Throwable)
}

/** Passes a provider's answer to its result; kind names the operation (16 create, 17 get, 18 clear). */
open class ResultCallback(kind: Int, private val result: PasskeyResult) : CredentialCallback {
    override fun onResult(result: Any?) = this.result.success(result)
    override fun onError(e: Throwable) = result.error(e)
}

class CallbackAdapter(kind: Int, result: PasskeyResult) : ResultCallback(kind, result)

/** Answers availability with the FIDO client's task: its result, or its failure. */
class AvailabilityListener(private val result: CheckAvailabilityResult) : PendingTask.OnSuccess, PendingTask.OnFailure {
    override fun onSuccess(result: Any?) = this.result.success(result)
    override fun onFailure(e: Exception) = result.error(e)
}
