package unnamed

import android.os.Handler
import android.os.Looper

/** What a biometric prompt reports to. */
abstract class AuthenticationCallback {
    abstract fun onAuthenticationError(code: Int, message: CharSequence)

    abstract fun onAuthenticationSucceeded(result: AuthResult)
}

data class AuthError(@JvmField val code: Int, @JvmField val message: CharSequence)

/** [type] tells how the user authenticated: -1 unknown, 1 device credential, 2 biometric. */
class AuthResult(@JvmField val crypto: Any?, @JvmField val type: Int)

/** A value its observers receive on the main thread. */
class ObservableValue {
    private val observers = ArrayList<(Any?) -> Unit>()
    var value: Any? = null
        private set

    fun observe(observer: (Any?) -> Unit) {
        observers += observer
    }

    fun postValue(v: Any?) {
        Handler(Looper.getMainLooper()).post {
            value = v
            observers.forEach { it(v) }
        }
    }
}

/** State of a biometric prompt; errorData and resultData are created on first use. */
class PromptViewModel {
    @JvmField
    var confirmingCredential = false

    @JvmField
    var awaitingResult = false

    @JvmField
    var errorData: ObservableValue? = null

    @JvmField
    var resultData: ObservableValue? = null

    var allowedAuthenticators = 0

    companion object {
        @JvmStatic
        fun postValue(data: ObservableValue, value: Any?) = data.postValue(value)
    }
}
