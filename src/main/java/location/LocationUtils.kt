package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat

object LocationUtils {

    /**
     * The first enabled provider, GPS first when high accuracy is asked for and the network
     * provider first otherwise, with the fused provider (API 31+) between them; null when none is
     * enabled.
     */
    fun selectProvider(manager: LocationManager, highAccuracy: Boolean): String? {
        val fused = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LocationManager.FUSED_PROVIDER else null
        val order = if (highAccuracy) {
            listOfNotNull(LocationManager.GPS_PROVIDER, fused, LocationManager.NETWORK_PROVIDER)
        } else {
            listOfNotNull(LocationManager.NETWORK_PROVIDER, fused, LocationManager.GPS_PROVIDER)
        }
        val known = manager.allProviders
        return order.firstOrNull { it in known && manager.isProviderEnabled(it) }
    }

    /** Fine or coarse location is enough. */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
