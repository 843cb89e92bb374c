/*
 * Exercises the passkey message handlers on channels passkeys.0 to passkeys.8 with positional
 * argument lists, backed by CredentialProvider's shared in-memory stores. Going by the tests, 0
 * answers availability, 1 registers, 2 authenticates, 3 cancels, 4 and 5 are signals, and 6 to 8
 * handle restore credentials. Replies are [value] or [exception name, message, details]. The last
 * test calls PasskeyMessageHandler directly without an activity to show which operations still
 * answer.
 */
package com.lantario.auravault

import android.app.KeyguardManager
import android.os.Looper
import android.util.Base64
import io.flutter.plugin.common.BasicMessageChannel
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.CredentialHelper
import unnamed.CredentialProvider
import unnamed.PasskeyMessageHandler
import unnamed.PluginHost
import unnamed.RelyingPartyOptions
import unnamed.UserOptions

@RunWith(RobolectricTestRunner::class)
class PasskeysTest {
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Before
    fun forget() {
        // CredentialProvider's stores outlive each test, so without clearing them earlier
        // registrations would answer later authentications.
        CredentialProvider.passkeys.clear()
        CredentialProvider.restore.clear()
    }

    /**
     * Index 8 carries the extra value: a JSON string for register, where "{" fails with
     * JSONException, and a Boolean for passkeys.6.
     */
    private fun creation(user: String = "u1", extra: Any? = null) = arrayListOf(
        "c1", RelyingPartyOptions("rp.test", "RP"), UserOptions(user, user, null), null, listOf(-7L), 60000L, "none", null, extra,
    )

    private fun register(user: String = "u1") = id(dart.send("passkeys.1", creation(user)))

    /**
     * allow becomes a one-element allow list; rp defaults to the RP id used by creation.
     */
    private fun authenticate(rp: String = "rp.test", allow: String? = null, extra: String? = null) =
        dart.send("passkeys.2", arrayListOf("c2", rp, null, null, allow?.let(::listOf), null, extra)) as List<*>

    /**
     * Reads the credential id from the JSON string that a successful reply carries at index 0.
     */
    private fun id(reply: Any?) = JSONObject((reply as List<*>)[0] as String).getString("id")

    @Test
    fun availabilityAnswersWhetherTheDeviceIsSecure() {
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
        for (secure in listOf(true, false)) {
            shadowOf(keyguard).setIsDeviceSecure(secure)
            // Availability answers exactly what KeyguardManager.isDeviceSecure reports.
            assertEquals(listOf(secure), dart.send("passkeys.0", null))
        }
    }

    @Test
    fun registerAnswersANewCredentialWithTheChallenge() {
        val response = JSONObject((dart.send("passkeys.1", creation()) as List<*>)[0] as String)
        val clientData = String(Base64.decode(response.getJSONObject("response").getString("clientDataJSON"), Base64.URL_SAFE))
        assertEquals("c1", JSONObject(clientData).getString("challenge"))
        // Each registration produces a different id.
        assertTrue(response.getString("id") != register())
        // A malformed extra on register becomes an error reply whose code is the exception's
        // simple class name.
        assertEquals("JSONException", (dart.send("passkeys.1", creation(extra = "{")) as List<*>)[0])
    }

    @Test
    fun authenticateAnswersAnAssertionForTheRp() {
        val id = register()
        assertEquals(id, id(authenticate(allow = id, extra = """{"hints":[]}""")))
        // An RP with no credential answers [name, message, null], with the RP id in the message.
        assertEquals(listOf("NoSuchElementException", "No credential for other.test", null), authenticate("other.test"))
        // On authenticate, a malformed extra throws out of send instead of becoming an error
        // reply.
        assertThrows(JSONException::class.java) { authenticate(extra = "{") }
    }

    @Test
    fun cancelCancelsThePendingRequest() {
        var reply: Any? = null
        // Sends without idling the looper, so the registration is still pending when cancel
        // arrives and is then answered with CancellationException.
        dart.activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.lantario.auravault/passkeys.1", creation()) { reply = it }
        assertEquals(listOf(null), dart.send("passkeys.3", null))
        assertEquals("CancellationException", (reply as List<*>)[0])
    }

    @Test
    fun signalUnknownRemovesTheCredential() {
        val id = register()
        // The signal names the RP and the credential id; afterwards an authenticate with no allow
        // list finds nothing.
        assertEquals(listOf(null), dart.send("passkeys.4", arrayListOf("rp.test", id)))
        assertEquals("NoSuchElementException", authenticate()[0])
    }

    @Test
    fun signalAcceptedKeepsOnlyTheListedIds() {
        val (kept, dropped, other) = listOf(register(), register(), register("u2"))
        // Only u1's credentials are cut down to the listed ids; u2's credential survives although
        // it is not listed.
        assertEquals(listOf(null), dart.send("passkeys.5", arrayListOf("rp.test", "u1", listOf(kept))))
        assertEquals("NoSuchElementException", authenticate(allow = dropped)[0])
        assertEquals(kept, id(authenticate(allow = kept)))
        assertEquals(other, id(authenticate(allow = other)))
    }

    @Test
    fun restoreCredentialIsStoredReturnedAndCleared() {
        // Created with index 8 true; passkeys.7 then returns it without an allow list, and
        // passkeys.8 clears it.
        val id = id(dart.send("passkeys.6", creation().apply { set(8, true) }))
        val request = arrayListOf("c3", "rp.test", null, null, null)
        assertEquals(id, id(dart.send("passkeys.7", request)))
        assertEquals(listOf(null), dart.send("passkeys.8", null))
        assertEquals("NoSuchElementException", (dart.send("passkeys.7", request) as List<*>)[0])
    }

    @Test
    fun withoutAnActivityOnlyRestoreAuthenticationAnswers() {
        // A PluginHost with a null activity: availability and registration throw
        // IllegalStateException, while restore authentication still replies.
        val api = CredentialHelper(PluginHost(null, RuntimeEnvironment.getApplication()))
        var reply: Any? = null
        fun send(id: Int, message: Any?) = PasskeyMessageHandler(api, id).onMessage(message, BasicMessageChannel.Reply<Any?> { reply = it })
        assertThrows(IllegalStateException::class.java) { send(0, null) }
        assertThrows(IllegalStateException::class.java) { send(1, creation()) }
        // The restore credential is made through the normal channel, which has an activity.
        val id = id(dart.send("passkeys.6", creation().apply { set(8, false) }))
        send(7, arrayListOf("c3", "rp.test", null, null, null))
        // The direct handler answers through the main looper, so reply is only set after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(id, id(reply))
    }
}
