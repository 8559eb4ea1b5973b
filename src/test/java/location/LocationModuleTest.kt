/*
 * Runs LocationModule against Robolectric's LocationManager shadow. Each test grants permission,
 * enables or disables providers, plants last known fixes or simulates live ones, then reads the
 * maps the module returns. fix builds a Location with a fixed longitude and accuracy, so tests
 * tell fixes apart by latitude and time alone.
 */
package location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.codeOf
import testing.robolectricHost
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class LocationModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(LocationManager::class.java)!!
    private val host = robolectricHost()
    private val module = host.install(LocationModule())

    private fun fix(provider: String, lat: Double, time: Long) = Location(provider).apply {
        latitude = lat
        longitude = 8.5
        accuracy = 5f
        this.time = time
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Enables only the named provider; with null, every provider is disabled.
     */
    private fun onlyEnabled(provider: String?) =
        manager.allProviders.forEach { shadowOf(manager).setProviderEnabled(it, it == provider) }

    /**
     * Walks position.coords.latitude, and a differently shaped result fails with a cast exception.
     */
    @Suppress("UNCHECKED_CAST")
    private fun latitude(position: Any?) = ((position as Map<String, Any?>)["coords"] as Map<String, Any?>)["latitude"]

    @Test
    fun lastKnownPositionIsTheNewestFix() {
        grant()
        // The GPS fix is at time 1000 and the network fix at 2000; the newer one, 46.0, must win
        // although it comes from the network provider.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 47.0, 1000))
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 46.0, 2000))
        val position = module.call("getLastKnownPosition") as Map<*, *>
        assertEquals(46.0, latitude(position))
        assertEquals(2000.0, position["timestamp"])
    }

    @Test
    fun currentPositionComesFromTheEnabledProvider() {
        grant()
        onlyEnabled(LocationManager.NETWORK_PROVIDER)
        val call = module.start("getCurrentPosition", true)
        // The request is made on a background thread: fixes go out until it has taken one.
        waitFor {
            // Simulates only while the call is unsettled, so no fix is sent after the call has its
            // result.
            if (!call.isSettled) shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.5, 3000))
            call.isSettled
        }
        assertEquals(45.5, latitude(call.await()))
    }

    @Test
    fun watchSendsFixesUntilCleared() {
        grant()
        onlyEnabled(LocationManager.GPS_PROVIDER)
        // Watch id 7 tags every onLocation event from this watch.
        assertEquals(true, module.call("watchPosition", 7, true, 1000, 0.0))
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 44.0, 4000))
        // Listener callbacks are posted to the main looper, so it must run before the events are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val event = host.events("onLocation").single()!!
        assertEquals(7, event["watchId"])
        assertEquals(44.0, latitude(event["fix"]))

        module.call("clearWatch", 7)
        // After clearWatch, this fix adds no event and the count stays at 1.
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.0, 5000))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, host.events("onLocation").size)
    }

    @Test
    fun playServicesAreMissingUnderRobolectric() {
        // Robolectric has no Google Play services, so this reports false.
        assertEquals(false, module.call("isPlayServicesAvailable"))
    }

    @Test
    fun refusalsCarryTheirCodes() {
        // Without permission, the call rejects before any provider is looked at.
        assertEquals("ERR_LOCATION_PERMISSION", codeOf { module.call("getLastKnownPosition") })
        grant()
        onlyEnabled(null)
        // With no provider enabled, getCurrentPosition rejects, while getLastKnownPosition below
        // returns null instead of failing.
        assertEquals("ERR_NO_LOCATION_PROVIDER", codeOf { module.call("getCurrentPosition", false) })
        assertNull(module.call("getLastKnownPosition"))
    }
}
