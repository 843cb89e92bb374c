package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.hardware.biometrics.BiometricManager

object CompatUtils {
    @JvmStatic
    fun isDeviceCredentialAllowed(authenticators: Int) = authenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL != 0

    @JvmStatic
    fun getDrawable(context: Context, resourceId: Int): Drawable? = context.getDrawable(resourceId)
}
