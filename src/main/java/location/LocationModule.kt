package location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal

import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import androidx.core.util.Consumer

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exposes device location to JavaScript as the "AprsLocation" module: one-shot reads settle a
 * promise, while watches push "onLocation" events tagged with the caller's watch id.
 */
class LocationModule : Module() {

    /**
     * Resolved again on every access, so any use while the React context is absent throws
     * IllegalArgumentException.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalArgumentException("no react context")

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Active watch listeners keyed by watch id
    private val watchers = HashMap<Int, LocationListenerCompat>()

    private fun selectProvider(manager: LocationManager, highAccuracy: Boolean): String? {
        return LocationUtils.selectProvider(manager, highAccuracy)
    }

    private fun ensureLocationPermission() {
        if (!LocationUtils.hasLocationPermission(context)) {
            throw LocationPermissionException()
        }
    }

    /**
     * Optional readings become null when the fix lacks them, so a fix without altitude sends
     * "altitude" as null. The altitudeAccuracy field is always null, and the time in epoch
     * milliseconds is sent as a Double.
     */
    private fun locationToMap(fix: Location): Map<String, Any?> = mapOf(
        "coords" to mapOf(
            "latitude"         to fix.latitude,
            "longitude"        to fix.longitude,
            "altitude"         to fix.altitude.takeIf { fix.hasAltitude() },
            "accuracy"         to fix.accuracy.toDouble().takeIf { fix.hasAccuracy() },
            "altitudeAccuracy" to null,
            "speed"            to fix.speed.toDouble().takeIf { fix.hasSpeed() },
            "heading"          to fix.bearing.toDouble().takeIf { fix.hasBearing() }
        ),
        "timestamp" to fix.time.toDouble()
    )

    override fun definition() = ModuleDefinition {
        Name("AprsLocation")

        Events("onLocation")

        Function("isPlayServicesAvailable") {
            PlayServices.isAvailable(context)
        }

        // Picks the cached fix with the greatest time across all providers, so fixes at 1000 ms
        // and 2500 ms yield the 2500 one. A provider that throws SecurityException or
        // IllegalArgumentException counts as having no fix, and the call resolves null if no
        // provider has one.
        AsyncFunction("getLastKnownPosition") {
            ensureLocationPermission()
            var best: Location? = null
            for (provider in locationManager.allProviders) {
                val loc = try {
                    locationManager.getLastKnownLocation(provider)
                } catch (_: SecurityException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null
                }
                if (loc != null && (best == null || loc.time > best.time)) {
                    best = loc
                }
            }
            best?.let { locationToMap(it) }
        }

        AsyncFunction("getCurrentPosition") { highAccuracy: Boolean, promise: Promise ->
            ensureLocationPermission()
            val provider = selectProvider(locationManager, highAccuracy)
                ?: throw NoEnabledLocationProviderException()
            // Shared with the listener so the promise settles once, whether by a delivered
            // location, a null result or the SecurityException branch below.
            val consumed = AtomicBoolean(false)
            try {
                LocationManagerCompat.getCurrentLocation(
                    locationManager,
                    provider,
                    CancellationSignal(),
                    ContextCompat.getMainExecutor(context),
                    OneShotLocationListener(consumed, promise, this@LocationModule)
                )
            } catch (_: SecurityException) {
                // Rejects only if the listener has not already settled the promise.
                if (consumed.compareAndSet(false, true)) {
                    promise.reject(LocationPermissionException())
                }
            }
        }

        AsyncFunction("watchPosition") { watchId: Int, highAccuracy: Boolean, timeInterval: Int, distanceInterval: Double ->
            ensureLocationPermission()
            val provider = selectProvider(locationManager, highAccuracy)
                ?: throw NoEnabledLocationProviderException()
            val listener = WatchLocationListener(this@LocationModule, watchId)
            // The same timeInterval in milliseconds is used as both the request interval and the
            // minimum update interval. The distanceInterval value is a minimum distance in meters
            // between updates.
            val request = LocationRequestCompat.Builder(timeInterval.toLong())
                .setQuality(if (highAccuracy) LocationRequestCompat.QUALITY_HIGH_ACCURACY else LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY)
                .setMinUpdateIntervalMillis(timeInterval.toLong())
                .setMinUpdateDistanceMeters(distanceInterval.toFloat())
                .build()
            synchronized(watchers) {
                // Watching an id that is already active first unregisters the old listener, so it
                // stops emitting events under that id.
                watchers.remove(watchId)?.let { LocationManagerCompat.removeUpdates(locationManager, it) }
                try {
                    LocationManagerCompat.requestLocationUpdates(
                        locationManager,
                        provider,
                        request,
                        ContextCompat.getMainExecutor(context),
                        listener
                    )
                } catch (_: SecurityException) {
                    // The old listener for this id has already been removed at this point, and the
                    // new one is not stored, so the id ends up with no watch.
                    throw LocationPermissionException()
                }
                // Stored only after registration succeeds, so the map holds only listeners that
                // were actually registered.
                watchers[watchId] = listener
            }
            true
        }

        AsyncFunction("clearWatch") { watchId: Int ->
            synchronized(watchers) {
                // An unknown id does nothing, and the call still resolves true.
                watchers.remove(watchId)?.let { LocationManagerCompat.removeUpdates(locationManager, it) }
            }
            true
        }

        OnDestroy {
            synchronized(watchers) {
                watchers.values.forEach {
                    // Swallows each listener's failure, so one error does not stop removal of the
                    // remaining listeners before the map is cleared.
                    try { LocationManagerCompat.removeUpdates(locationManager, it) } catch (_: Exception) {}
                }
                watchers.clear()
            }
        }
    }

    /**
     * Receives the one-shot result, which is null when no location could be obtained.
     */
    internal class OneShotLocationListener(
        private val consumed: AtomicBoolean,
        private val promise: Promise,
        private val module: LocationModule
    ) : Consumer<Location?> {
        override fun accept(location: Location?) {
            // Returns early if the promise was already settled elsewhere, so resolve or reject is
            // never called twice.
            if (!consumed.compareAndSet(false, true)) {
                return
            }
            if (location == null) {
                promise.reject(LocationUnavailableException())
                return
            }
            promise.resolve(module.locationToMap(location))
        }
    }

    private class WatchLocationListener(
        private val module: LocationModule,
        private val watchId: Int
    ) : LocationListenerCompat {
        /**
         * Sends every update with its watch id so JavaScript can tell apart several watches
         * running at once.
         */
        override fun onLocationChanged(location: Location) {
            module.sendEvent("onLocation", mapOf(
                "watchId" to watchId,
                "fix" to module.locationToMap(location)
            ))
        }
    }
}
