/*
 * Tests small library pieces under Robolectric. Parcelable records must read back what they wrote,
 * and PendingTask must call completion listeners added before or after its result.
 * AuthCallbackAdapter must post errors and results into PromptViewModel's observable values only
 * when the model's flags allow it. received subscribes to an observable and idles the main looper
 * so that posted values arrive before it returns.
 */
package unnamed

import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    /** Writes [record], reads it back through [creator] to the parcel's end, and compares every public field. */
    private fun <T : Parcelable> assertRoundTrips(record: T, creator: Parcelable.Creator<T>) {
        val p = Parcel.obtain()
        record.writeToParcel(p, 0)
        p.setDataPosition(0)
        val copy = creator.createFromParcel(p)
        // Reading must consume every byte written, so a reader that skips or overreads a field
        // fails even when the fields happen to match.
        assertEquals(p.dataSize(), p.dataPosition())
        // Compares all public fields by reflection, listed in the same Class.fields order for both
        // objects.
        assertEquals(record.javaClass.fields.map { it.get(record) }, copy.javaClass.fields.map { it.get(copy) })
    }

    private fun received(data: ObservableValue) = ArrayList<Any?>().also { seen ->
        data.observe { seen += it }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sessionInfoRoundTrips() =
        assertRoundTrips(SessionInfo(1, 2, 3, 4L shl 40, -5L, null, "summary", 8, 9), SessionInfo.CREATOR)

    @Test
    fun statusListResultRoundTrips() {
        // The list mixes a String, an Int and a nested Parcelable; the next call has both nullable
        // members null.
        assertRoundTrips(StatusListResult(1, arrayListOf("a", 2, StatusDetail(3, null)), StatusDetail(4, "d")), StatusListResult.CREATOR)
        assertRoundTrips(StatusListResult(5, null, null), StatusListResult.CREATOR)
    }

    @Test
    fun completedTaskCallsListenersAddedBeforeAndAfter() {
        val task = PendingTask()
        val seen = ArrayList<PendingTask>()
        task.addOnCompleteListener { seen += it }
        // The listener is not called before completion.
        assertEquals(0, seen.size)
        task.setResult("done")
        task.addOnCompleteListener { seen += it }
        // The listener added after setResult runs at once, and both receive the task itself.
        assertEquals(listOf(task, task), seen)
    }

    @Test
    fun errorsArePostedOnlyWhileAwaitedAndNoCredentialIsConfirmed() {
        val vm = PromptViewModel()
        val callback = AuthCallbackAdapter(vm)
        // Ignored, because no result is awaited yet.
        callback.onAuthenticationError(1, "not awaited")
        vm.awaitingResult = true
        vm.confirmingCredential = true
        callback.onAuthenticationError(2, "confirming")
        // Still nothing while a credential is being confirmed, so errorData stays null.
        assertNull(vm.errorData)
        vm.confirmingCredential = false
        callback.onAuthenticationError(3, "awaited")
        assertEquals(listOf(AuthError(3, "awaited")), received(vm.errorData!!))
    }

    @Test
    fun unknownResultTypeBecomesBiometricOnlyWithoutDeviceCredential() {
        val vm = PromptViewModel()
        val callback = AuthCallbackAdapter(vm)
        // Before awaitingResult is set, a success posts nothing.
        callback.onAuthenticationSucceeded(AuthResult(null, -1))
        assertNull(vm.resultData)
        vm.awaitingResult = true
        // An unknown type -1 becomes 2 only when the allowed value lacks the 0x8000 bit (0xFF);
        // with 0x80FF or 0x8000 it stays -1, and a known type 1 passes through.
        for ((allowed, type) in listOf(0xFF to -1, 0x80FF to -1, 0x8000 to -1, 0xFF to 1)) {
            vm.allowedAuthenticators = allowed
            callback.onAuthenticationSucceeded(AuthResult(null, type))
        }
        assertEquals(listOf(2, -1, -1, 1), received(vm.resultData!!).map { (it as AuthResult).type })
    }
}
