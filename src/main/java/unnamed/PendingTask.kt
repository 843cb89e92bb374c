package unnamed

/**
 * A task that completes once, with a result or an exception. Listeners run when it completes, or
 * at once when added after that.
 */
class PendingTask {
    fun interface OnSuccess {
        fun onSuccess(result: Any?)
    }

    fun interface OnFailure {
        fun onFailure(e: Exception)
    }

    private val listeners = ArrayList<() -> Unit>()
    private var value: Any? = null
    private var error: Exception? = null

    var isComplete = false
        private set
    val isSuccessful get() = isComplete && error == null
    val result get() = value
    val exception get() = error

    fun addSuccessListener(listener: OnSuccess) = whenComplete { if (error == null) listener.onSuccess(value) }

    fun addFailureListener(listener: OnFailure) = whenComplete { error?.let(listener::onFailure) }

    fun addOnCompleteListener(listener: TaskCompletionListener) = whenComplete { listener.onComplete(this) }

    fun setResult(result: Any?) = complete(result, null)

    fun setException(e: Exception) = complete(null, e)

    private fun whenComplete(listener: () -> Unit): PendingTask {
        if (isComplete) listener() else listeners.add(listener)
        return this
    }

    private fun complete(result: Any?, e: Exception?) {
        check(!isComplete) { "Task is already complete" }
        value = result
        error = e
        isComplete = true
        listeners.forEach { it() }
        listeners.clear()
    }
}

/** The completion source of a task: whoever does the work completes [task]. */
class TaskCompletionSource {
    @JvmField
    val task = PendingTask()
}
