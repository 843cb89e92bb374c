package unnamed

import android.content.Context
import android.graphics.drawable.Drawable

object CompatUtils {
    /** DEVICE_CREDENTIAL is bit 0x8000 of the allowed authenticators. */
    @JvmStatic
    fun isDeviceCredentialAllowed(authenticators: Int) = authenticators and 0x8000 != 0

    @JvmStatic
    fun getDrawable(context: Context, resourceId: Int): Drawable? = context.getDrawable(resourceId)
}
