package com.lantario.auravault

import android.app.assist.AssistStructure
import android.content.ComponentName
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

@RunWith(RobolectricTestRunner::class)
class AutofillServiceTest {
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val service = Robolectric.setupService(AuraVaultAutofillService::class.java)

    private fun field(id: Int, hints: Array<String>? = null, inputType: Int = 0) = AssistStructure.ViewNode().apply {
        setField(this, "mAutofillId", AutofillId(id))
        setField(this, "mAutofillType", View.AUTOFILL_TYPE_TEXT)
        setField(this, "mAutofillHints", hints)
        setField(this, "mInputType", inputType)
    }

    /** A login screen of package pkg: a plain text field and a password field, under a page of webDomain. */
    private fun fill(pkg: String, webDomain: String? = null): FillResponse? {
        val root = AssistStructure.ViewNode()
        setField(root, "mWebDomain", webDomain)
        setField(root, "mChildren", arrayOf(field(2), field(3, inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)))
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val window = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, AssistStructure.WindowNode::class.java)
        setField(window, "mRoot", root)
        val structure = AssistStructure()
        setField(structure, "mHaveData", true)
        setField(structure, "mActivityComponent", ComponentName(pkg, "$pkg.Login"))
        getField<ArrayList<Any>>(structure, "mWindowNodes").add(window)
        var response: FillResponse? = null
        val callback = object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(fillResponse: FillResponse?) { response = fillResponse }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
        }
        val request = FillRequest(1, listOf(FillContext(1, structure, AutofillId(1))), emptyList(), null, 0, null, null)
        service.onFillRequest(request, CancellationSignal(), FillCallback(callback, 1))
        return response
    }

    @Test
    fun fillsMatchingCredentialsByWebDomainOrAppPackage() {
        val credentials = listOf(
            mapOf("id" to "1", "name" to "Mail", "username" to "ann", "password" to "pw1", "uris" to listOf("https://mail.example.com")),
            mapOf("id" to "2", "name" to "Bank", "username" to "bob", "password" to "pw2", "uris" to listOf("androidapp://com.bank.app")),
        )
        dart.call("autofill", "saveCredentials", mapOf("credentials" to credentials))

        val web = fill("com.android.chrome", "www.mail.example.com")!!.datasets!!.single()
        assertEquals(listOf("ann", "pw1"), web.fieldValues!!.map { it.textValue.toString() })
        val label = web.getFieldPresentation(0)!!.apply(service, FrameLayout(service)) as TextView
        assertEquals("Mail (ann)", label.text.toString())
        assertEquals(listOf(AutofillId(2), AutofillId(3)), web.fieldIds)

        assertEquals(listOf("bob", "pw2"), fill("com.bank.app")!!.datasets!!.single().fieldValues!!.map { it.textValue.toString() })
        assertNull(fill("com.other.app"))
        assertNull(fill("com.bank"))
        assertNull(fill("com.lantario.auravault"))
    }
}
