package com.lantario.auravault

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply: Any? = "none"
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.lantario.auravault/device_security",
            io.flutter.plugin.common.MethodCall("checkDeviceSecurity", null)) { reply = it }
        assertEquals(listOf("ok"), reply)
    }
}
