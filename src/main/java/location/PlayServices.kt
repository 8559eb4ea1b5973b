/*
 * Tells whether Google Play services can be used on the device.
 */
package location

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object PlayServices {

    fun isAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            .let {
                // A required or ongoing update still counts as available; any other result gives
                // false.
                it == ConnectionResult.SUCCESS ||
                    it == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                    it == ConnectionResult.SERVICE_UPDATING
            }
}
