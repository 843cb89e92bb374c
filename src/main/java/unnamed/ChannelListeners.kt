package unnamed

import io.flutter.plugin.common.MethodChannel

/** Hands a task's result on to a callback; kind 13 unwraps an integrity token response. */
class ListenerAdapter(private val kind: Int, private val callback: ChannelSuccessCallback) : PendingTask.OnSuccess {
    override fun onSuccess(result: Any?) {
        callback.invoke(if (kind == 13) (result as IntegrityTokenResponse).token() else result)
    }
}

/** Answers a channel call: kind 0 with the value, kind 1 with null. */
class ChannelSuccessCallback(private val result: MethodChannel.Result, private val kind: Int) {
    fun invoke(value: Any?) = result.success(if (kind == 0) value else null)
}

/** Kind 1 answers a failed integrity request as INTEGRITY_ERROR; kind 0, the watch, answers null. */
class ChannelFailureListener(private val result: MethodChannel.Result, private val kind: Int) : PendingTask.OnFailure {
    override fun onFailure(e: Exception) {
        if (kind == 1) result.error("INTEGRITY_ERROR", e.message, null) else result.success(null)
    }
}
