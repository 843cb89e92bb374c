/*
 * Answers autofill requests by scanning the requesting screen's view tree for a username field and
 * a password field, then offering saved logins that match the requesting app or web page.
 * traverseNode walks the nodes depth-first and records what it finds in a FillTargets object.
 * onFillRequest then reads that object to decide whether to respond at all. Logins come from an
 * AES-GCM encrypted JSON array kept in private shared preferences and decrypted with a key from
 * AutofillKeyStore, and each matching login becomes one Dataset. Save requests are acknowledged
 * without storing anything.
 */
package com.lantario.auravault

import android.app.assist.AssistStructure
import android.content.Context
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

import java.net.URI

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONArray

import unnamed.Credential
import unnamed.AutofillKeyStore
import unnamed.FillTargets

class AuraVaultAutofillService : AutofillService() {

    companion object {
        const val requestCode = 0

        /**
         * Classifies the node and then recurses into each child, so fields are seen in pre-order.
         * The first password field and the first username field found are kept, and later matches
         * of either kind are ignored.
         */
        @JvmStatic
        fun traverseNode(node: AssistStructure.ViewNode, targets: FillTargets) {
            // Capture web domain anywhere in the tree
            if (targets.webDomain == null) {
                // Only the first non-empty web domain met in pre-order is kept.
                val domain = node.webDomain
                if (!domain.isNullOrEmpty()) targets.webDomain = domain
            }

            val id = node.autofillId

            if (id != null && node.autofillType == View.AUTOFILL_TYPE_TEXT) {
                val hints = node.autofillHints?.map { it.lowercase() } ?: emptyList()
                // Takes the value of the first HTML attribute whose name starts with "type", so a
                // web input such as type=password is recognised even without autofill hints.
                val htmlType = node.htmlInfo?.attributes?.firstOrNull { it.first.startsWith("type") }?.second?.lowercase()
                val inputType = node.inputType

                val isPassword = hints.any { "password" in it }
                    || htmlType == "password"
                    || run {
                    // Splits inputType into its class bits and variation bits; for example,
                    // TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD marks a native
                    // password box.
                    val cls = inputType and InputType.TYPE_MASK_CLASS
                    val vrt = inputType and InputType.TYPE_MASK_VARIATION
                    (cls == InputType.TYPE_CLASS_TEXT && (
                        vrt == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        vrt == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        vrt == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                    (cls == InputType.TYPE_CLASS_NUMBER &&
                        vrt == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                }

                // A field already classed as a password is never also taken as a username, even if
                // its hints mention email.
                val isUsername = !isPassword && (hints.any { "username" in it || "email" in it || "phone" in it }
                    || htmlType == "email")

                when {
                    isPassword  -> if (targets.passwordId == null) targets.passwordId = id
                    isUsername  -> if (targets.usernameId == null) targets.usernameId = id
                    // Fallback: a plain text field seen before any password field
                    targets.passwordId == null && (htmlType == null || htmlType == "text") -> {
                        // Each qualifying field overwrites this, so it ends up holding the last
                        // plain text field visited before the first password field. Native views
                        // without HTML info qualify too, because their htmlType is null.
                        targets.fallbackId = id  // last resort — promoted to username if none is found
                    }
                }
            }

            for (i in 0 until node.childCount) traverseNode(node.getChildAt(i), targets)
        }
    }

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // Only the most recent fill context is inspected. With no context, the request gets a null
        // response, which shows no suggestions.
        val structure = request.fillContexts.lastOrNull()?.structure ?: run {
            callback.onSuccess(null); return
        }

        val targets = FillTargets()
        // Only the first window's view tree is scanned.
        traverseNode(structure.getWindowNodeAt(0).rootViewNode, targets)

        // Fallback promotion: if no username found but we have a password + a fallback text field,
        // promote the fallback to username
        if (targets.usernameId == null && targets.passwordId != null) {
            // usernameId can still end up null here when no fallback field was seen.
            targets.usernameId = targets.fallbackId
        }

        if (targets.usernameId == null && targets.passwordId == null) {
            callback.onSuccess(null); return
        }

        val requestingPkg = structure.activityComponent.packageName
        // Requests coming from this app itself are declined.
        if (requestingPkg == packageName) { callback.onSuccess(null); return }

        // Decrypt the cached credentials
        val prefs = getSharedPreferences("auravault_autofill_cache", Context.MODE_PRIVATE)
        // With no cached blob there are no credentials, which leads to a null response further
        // down.
        val encB64 = prefs.getString("credentials_enc", null)
        val creds = if (encB64 == null) emptyList() else {
            try {
                val blob = android.util.Base64.decode(encB64, android.util.Base64.NO_WRAP)
                // The blob is laid out as a 12-byte GCM IV followed by the ciphertext and its
                // 128-bit tag, which doFinal verifies. A wrong key or altered data throws, and the
                // catch below turns that into an empty list.
                val iv = blob.copyOfRange(0, 12)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, AutofillKeyStore.getKey(), GCMParameterSpec(128, iv))
                val plain = cipher.doFinal(blob, 12, blob.size - 12)
                val arr = JSONArray(plain.decodeToString())
                (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    val urisArr = obj.getJSONArray("uris")
                    // Each object needs an id, a name and a uris array, while a missing username
                    // or password becomes null. Any malformed entry throws, so the catch empties
                    // the whole list rather than skipping that one entry.
                    Credential(
                        obj.getString("id"), obj.getString("name"),
                        obj.optString("username").ifEmpty { null },
                        obj.optString("password").ifEmpty { null },
                        (0 until urisArr.length()).map { j -> urisArr.getString(j) }
                    )
                }
            } catch (_: Exception) { emptyList() }
        }

        // Match credentials against the requesting package or web domain
        val matched = creds.filter { cred ->
            cred.uris.any { u ->
                val uri = u.trim()
                // App entries must equal the requesting package name exactly. Web entries are
                // considered only when the page reported a domain.
                if (uri.startsWith("androidapp://")) {
                    // App entry: compared against the requesting package
                    uri.substringAfter("://") == requestingPkg
                } else if (targets.webDomain != null) {
                    val domain = if ("://" in uri) uri else "https://$uri"
                    val host = try { URI(domain).host?.lowercase() } catch (_: Exception) { null }
                    if (host != null) {
                        val base = targets.webDomain!!.lowercase().removePrefix("www.")
                        val h2  = host.removePrefix("www.")
                        (h2 == base || base.endsWith(".$h2") || h2.endsWith(".$base"))
                    } else false
                } else false
            }
        }

        if (matched.isEmpty()) { callback.onSuccess(null); return }

        // Build FillResponse with one Dataset per matched credential
        val responseBuilder = FillResponse.Builder()
        for (cred in matched) {
            // The label reads, for example, "Mail (user1)", or just the name when the login has no
            // username.
            val label = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
                setTextViewText(
                    android.R.id.text1,
                    buildString {
                        append(cred.name)
                        if (!cred.username.isNullOrEmpty()) append(" (").append(cred.username).append(')')
                    }
                )
            }
            val datasetBuilder = Dataset.Builder()
            targets.usernameId?.let {
                // A missing username or password is filled as empty text. Only the fields actually
                // found in the tree receive a value.
                datasetBuilder.setValue(it, AutofillValue.forText(cred.username ?: ""), label)
            }
            targets.passwordId?.let {
                datasetBuilder.setValue(it, AutofillValue.forText(cred.password ?: ""), label)
            }
            responseBuilder.addDataset(datasetBuilder.build())
        }
        callback.onSuccess(responseBuilder.build())
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Saving is not supported — report success without storing anything
        callback.onSuccess()
    }
}
