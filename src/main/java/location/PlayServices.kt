package location

import android.content.Context

import com.google.android.gms.common.GoogleApiAvailability

object PlayServices {

    // 0, 2 and 18: success, update required, updating.
    fun isAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            .let { it == 0 || it == 2 || it == 18 }
}
