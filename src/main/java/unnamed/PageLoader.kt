package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

data class PageRequest(val url: String)

class CacheEntry {
    var page: Any? = null
}

fun interface PageSource {
    suspend fun fetch(request: PageRequest): Any?
}

/**
 * load is a suspend function in compiled form: it answers a cached page unless forceReload, else it
 * suspends on the source and caches what it answers. SuspendStateContinuation carries its state.
 */
object PageLoader {
    private val cache = HashMap<PageRequest, CacheEntry>()

    @JvmStatic
    fun load(source: PageSource?, request: PageRequest?, forceReload: Boolean, continuation: Continuation<Any?>): Any? {
        val state = if (continuation is SuspendStateContinuation && continuation.labelBits and Int.MIN_VALUE != 0) {
            continuation.apply { labelBits -= Int.MIN_VALUE }
        } else {
            SuspendStateContinuation(continuation)
        }
        val page: Any?
        when (state.labelBits) {
            0 -> {
                val entry = cache.getOrPut(request!!) { CacheEntry() }
                if (entry.page != null && !forceReload) return entry.page
                state.pageSource = source
                state.cacheEntry = entry
                state.pageRequest = request
                state.forceReload = forceReload
                state.labelBits = 1
                page = suspend { source!!.fetch(request) }.startCoroutineUninterceptedOrReturn(state)
                if (page === COROUTINE_SUSPENDED) return page
            }
            1 -> page = state.result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        state.cacheEntry!!.page = page
        return page
    }
}
