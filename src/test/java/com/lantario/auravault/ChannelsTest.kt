/*
 * Drives the app's autofill, integrity, device security and watch method channels through the Dart
 * helper and asserts on each reply list: [value] on success, [code, message, details] on error,
 * null when not implemented. Each test builds its own MainActivity under Robolectric. Between
 * calls it changes the shadowed package manager, build tags or preferences, so one test walks
 * several branches of a channel in order. Later assertions depend on the state that earlier calls
 * in the same test left behind.
 */
package com.lantario.auravault

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import unnamed.AutofillKeyStore
import unnamed.IntegrityFactoryCache
import unnamed.WearDataLayer

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)

    /**
     * Returns the whole reply so callers can index it; a failing request answers [code, message,
     * details], so [1] is the message text.
     */
    private fun integrityError(nonce: String?) =
        dart.call("integrity", "requestIntegrityToken", mapOf("nonce" to nonce)) as List<*>

    private fun installPlayStore(versionCode: Int, signed: Boolean) {
        // Clears IntegrityFactoryCache.factory before each install, so the next request is
        // answered against the newly installed package rather than the previous state.
        IntegrityFactoryCache.factory = null
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            this.versionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending"; enabled = true }
            // The unsigned case leaves signatures null, and the test expects it to be refused just
            // like a too-old version code.
            if (signed) signatures = arrayOf(Signature("30820122"))
        })
    }

    @Test
    fun autofillChannelKeepsTheCredentialsEncrypted() {
        // The 3 among the uris is not a string; the decrypted JSON below holds only
        // "mail.example.com", so non-string uris are dropped when saving.
        val credential = mapOf("id" to "7", "name" to "Mail", "username" to "ann", "password" to "pw", "uris" to listOf("mail.example.com", 3))
        assertEquals(listOf(null), dart.call("autofill", "saveCredentials", mapOf("credentials" to listOf(credential))))
        val prefs = activity.getSharedPreferences("auravault_autofill_cache", 0)
        // credentials_enc holds Base64 text without line wraps; reading it back shows what the app
        // stored, not what it was given.
        val blob = Base64.decode(prefs.getString("credentials_enc", null), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the GCM IV and the rest is ciphertext with a 128-bit tag,
        // decrypted with AutofillKeyStore.getKey(); a wrong key or an altered blob makes doFinal
        // throw.
        cipher.init(Cipher.DECRYPT_MODE, AutofillKeyStore.getKey(), GCMParameterSpec(128, blob, 0, 12))
        val saved = JSONArray(String(cipher.doFinal(blob, 12, blob.size - 12))).getJSONObject(0)
        assertEquals("7 ann pw [\"mail.example.com\"]", "${saved["id"]} ${saved["username"]} ${saved["password"]} ${saved["uris"]}")

        // Clearing removes the preference key itself rather than writing an empty value.
        assertEquals(listOf(null), dart.call("autofill", "clearCredentials"))
        assertFalse(prefs.contains("credentials_enc"))
        assertEquals(listOf(false), dart.call("autofill", "isAutofillServiceEnabled"))
        // A null reply means the handler called notImplemented or never answered; a handler that
        // succeeded with null would give [null].
        assertNull(dart.call("autofill", "fillNow"))

        assertEquals(listOf(null), dart.call("autofill", "openAutofillSettings"))
        assertEquals("android.settings.REQUEST_SET_AUTOFILL_SERVICE", shadowOf(activity).nextStartedActivity.action)
        // checkActivities(true) makes a start with an intent that no activity resolves throw, so
        // the second open is answered with SETTINGS_ERROR instead of starting settings.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("SETTINGS_ERROR", (dart.call("autofill", "openAutofillSettings") as List<*>)[0])
    }

    @Test
    fun integrityChannelNeedsANonceAndAGenuineRecentPlayStore() {
        // A missing nonce is rejected as INVALID_ARGS with no details.
        assertEquals(listOf("INVALID_ARGS", "nonce is required", null), integrityError(null))
        IntegrityFactoryCache.factory = null
        // With no Play Store package installed, the request fails with code -2.
        assertEquals(listOf("INTEGRITY_ERROR", "Integrity API error (-2)", null), integrityError("bm9uY2U"))
        // Version 82379999 is one below the lowest version that gets further. 82380000 unsigned is
        // still refused with -14, and only the signed 82380000 moves on: there the nonce "nonce"
        // gets -13, while the same install answers a token for the earlier nonce.
        installPlayStore(82379999, signed = true)
        assertEquals("Integrity API error (-14)", integrityError("bm9uY2U")[1])
        installPlayStore(82380000, signed = false)
        assertEquals("Integrity API error (-14)", integrityError("bm9uY2U")[1])
        installPlayStore(82380000, signed = true)
        assertEquals("Integrity API error (-13)", integrityError("nonce")[1])

        // A successful request answers a token that decodes as URL-safe Base64 JSON carrying the
        // nonce and this app's package name.
        val token = (dart.call("integrity", "requestIntegrityToken", mapOf("nonce" to "bm9uY2U")) as List<*>)[0] as String
        val claims = JSONObject(String(Base64.decode(token, Base64.URL_SAFE)))
        assertEquals("bm9uY2U com.lantario.auravault", "${claims["nonce"]} ${claims["packageName"]}")
    }

    @Test
    fun deviceSecurityReportsRootSigns() {
        assertEquals(listOf("ok"), dart.call("device_security", "checkDeviceSecurity"))
        // Test-keys build tags alone are enough for the rooted answer.
        ShadowBuild.setTags("test-keys")
        assertEquals(listOf("rooted"), dart.call("device_security", "checkDeviceSecurity"))
        ShadowBuild.setTags("release-keys")
        // With release tags restored, an installed package of this name alone again gives rooted.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        assertEquals(listOf("rooted"), dart.call("device_security", "checkDeviceSecurity"))
    }

    @Test
    fun watchChannelPutsThePayloadOnTheDataLayer() {
        // updateWatch without a payload argument is refused with INVALID_ARGS.
        assertEquals("INVALID_ARGS", (dart.call("watch", "updateWatch") as List<*>)[0])
        assertEquals(listOf(null), dart.call("watch", "updateWatch", mapOf("payload" to "{\"n\":1}")))
        // The last data item written carries the payload string unchanged plus a Long timestamp.
        val item = WearDataLayer.items.last()
        assertEquals("{\"n\":1}", item["payload"])
        assertTrue(item["timestamp"] is Long)
    }
}
