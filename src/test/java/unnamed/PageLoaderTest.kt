/*
 * Calls PageLoader.load by hand as a suspend function, with an explicit Continuation and a
 * PageSource that always suspends, so the test decides when and how each fetch ends. It checks
 * that a first load suspends and a cached page comes back directly. The true flag forces a new
 * fetch, and a failure reaches the caller without being cached.
 */
package unnamed

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PageLoaderTest {
    private var pending: Continuation<Any?>? = null
    private var fetches = 0
    /**
     * Counts the fetch and keeps its continuation, then returns COROUTINE_SUSPENDED, so load must
     * suspend until the test resumes it.
     */
    private val source = PageSource { suspendCoroutineUninterceptedOrReturn { fetches++; pending = it; COROUTINE_SUSPENDED } }
    private var answer: Result<Any?>? = null
    /**
     * Records the Result that load ends with after a suspension.
     */
    private val caller = Continuation<Any?>(EmptyCoroutineContext) { answer = it }

    @Test
    fun suspendsOnTheSourceAndThenAnswersFromTheCache() {
        val request = PageRequest("https://example.com/1")
        assertSame(COROUTINE_SUSPENDED, PageLoader.load(source, request, false, caller))
        pending!!.resume("page 1")
        assertEquals("page 1", answer!!.getOrThrow())
        // A cached page is returned directly rather than COROUTINE_SUSPENDED, and no second fetch
        // happens.
        assertEquals("page 1", PageLoader.load(source, request, false, caller))
        assertEquals(1, fetches)

        // true bypasses the cache, and the fetched page then replaces the cached one.
        assertSame(COROUTINE_SUSPENDED, PageLoader.load(source, request, true, caller))
        pending!!.resume("page 2")
        assertEquals("page 2", answer!!.getOrThrow())
        assertEquals("page 2", PageLoader.load(source, request, false, caller))
    }

    @Test
    fun aFailedFetchReachesTheCallerAndCachesNothing() {
        val request = PageRequest("https://example.com/2")
        PageLoader.load(source, request, false, caller)
        pending!!.resumeWithException(IOException("offline"))
        assertTrue(answer!!.exceptionOrNull() is IOException)
        // The next load still suspends, so the failure left nothing in the cache.
        assertSame(COROUTINE_SUSPENDED, PageLoader.load(source, request, false, caller))
    }
}
