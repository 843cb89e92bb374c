/*
 * Lets a suspended PageLoader.load call resume: the fields carry its state between suspensions,
 * and invokeSuspend saves the incoming result, sets a flag bit, then calls load again with this
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of PageLoader.load between resumptions.
internal class SuspendStateContinuation(
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var labelBits: Int = 0
    var pageSource: PageSource? = null
    var cacheEntry: CacheEntry? = null
    var pageRequest: PageRequest? = null
    var forceReload: Boolean = false

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Only the sign bit is set and the lower bits are kept, so 0 becomes Int.MIN_VALUE and 1
        // becomes Int.MIN_VALUE + 1.
        labelBits = labelBits or Int.MIN_VALUE
        return PageLoader.load(null, null, false, this)
    }
}
