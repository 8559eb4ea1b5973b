/*
 * Exercises AprsBackgroundLinkModule together with BackgroundLinkService, with the test playing
 * Android's part by hand. The module's start only sends an intent; the test builds the service
 * from that intent, runs its start command and advances the paused main looper so the module's
 * poll can settle the pending call. Every service built goes into a list and is destroyed in
 * tearDown, and the module is destroyed there too unless a test already did so; the looper then
 * runs whatever those teardowns posted. The tests cover the foreground notification and wake lock,
 * ticks, location fixes, stopping, starts and stops that overlap, refused starts, task removal,
 * the headless timer task and battery optimisation.
 */
package expo.modules.aprsbackgroundlink

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import app.aprs.R
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.kotlin.host.PendingCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import testing.codeOf
import testing.robolectricHost
import testing.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackgroundLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = robolectricHost()
    private val module = host.install(AprsBackgroundLinkModule())
    /**
     * Holds every service a test builds, newest last; service reads the newest.
     */
    private val services = mutableListOf<ServiceController<BackgroundLinkService>>()
    /** Set by a test that destroys the module itself. */
    private var destroyed = false

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        // Skipped when the test has already destroyed the module, so it is never destroyed twice.
        if (!destroyed) module.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Calls start as JS would; Android (the test) creates the service from the intent it was sent. */
    private fun start(location: Boolean = false): PendingCall {
        // The first string becomes the notification title and the intent's title extra; the
        // location flag decides whether the service also locates.
        val call = module.start("start", "Link", "Open", location, 1000, 0.0, false)
        services += Robolectric.buildService(BackgroundLinkService::class.java, sentIntent()).create()
        return call
    }

    private fun sentIntent(): Intent {
        var intent: Intent? = null
        // Loops until the module's startService intent appears; nextStartedService also removes
        // that intent from the shadow's queue.
        waitFor { shadowOf(app).nextStartedService.also { intent = it } != null }
        return intent!!
    }

    private val service get() = services.last().get()

    /** Android runs the start command; the module's poll (every 25 ms) then reads the verdict. */
    private fun startCommand(call: PendingCall): Any? {
        // Runs with no flags and start id 1.
        services.last().startCommand(0, 1)
        // 25 ms of looper time covers one poll of the module, which then reads the service's
        // verdict.
        idle(25)
        return call.await()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startRunsInTheForegroundWithItsNotificationAndTicks() {
        val call = start()
        // The call resolves true only once the service has gone to the foreground.
        assertEquals(true, startCommand(call))
        assertEquals(true, module.call("isRunning"))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Link", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertNotNull(notification.contentIntent)
        // Without location, the service type is special use alone.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        // The wake lock is held while the link runs; stopEndsTheService checks that it is
        // released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Ticks only fire as the main looper's clock is advanced, and twenty seconds must give
        // exactly one.
        idle(20_000)
        assertEquals(1, host.events("onTick").size)
    }

    @Test
    fun locationFixReachesTheEvents() {
        // Fine location is granted before start so the service can run with the location type.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val call = start(location = true)
        startCommand(call)
        assertEquals(true, module.call("isLocating"))
        // The location type is checked as a bit, so it can sit alongside other type flags.
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION != 0)

        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.5
            longitude = 8.5
            time = 1000
        })
        // The fix reaches the events only after the main looper runs.
        idle()
        val coords = host.events("onLocation").single()!!["coords"] as Map<*, *>
        assertEquals(47.5, coords["latitude"])
    }

    @Test
    fun stopEndsTheService() {
        val call = start()
        startCommand(call)
        assertEquals(true, module.call("stop"))
        // stop asks Android to stop the service, and the test then destroys it as Android would.
        assertEquals(BackgroundLinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        services.last().destroy()
        assertEquals(false, module.call("isRunning"))
        // Stopping releases the wake lock, and no more ticks follow.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        idle(20_000)
        assertTrue(host.events("onTick").isEmpty())
    }

    @Test
    fun stopOrStartWhileTheStartIsOnItsWayIsLeftToTheService() {
        val call = start()
        // A second start while the first is pending returns true at once and sends a newer intent.
        assertEquals(true, module.call("start", "Newer", "Open", false, 1000, 0.0, false))
        startCommand(call)
        // The newer intent carries the title Newer.
        assertEquals("Newer", shadowOf(app).nextStartedService.getStringExtra("title"))
        services.last().destroy()

        // A stop sent before the start command runs is not a stopService call; the service stops
        // itself when the command arrives.
        start()
        module.call("stop")
        services.last().startCommand(0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(app).nextStoppedService)
        assertEquals(false, module.call("isRunning"))
    }

    @Test
    fun refusedStartRejectsWithItsError() {
        val call = start()
        // Makes startForeground throw, so the start command fails.
        shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
        assertEquals("ERR_START_FAILED", codeOf { startCommand(call) })
        // lastStartError keeps the exception's simple class name and its message.
        assertEquals("IllegalStateException: not allowed", module.call("lastStartError"))
        assertEquals(false, module.call("isRunning"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun taskRemovalStopsTheLinkUnlessTheEngineStillRuns() {
        val call = start()
        startCommand(call)
        // With the engine host running, removing the task leaves the link running.
        module.call("setEngineHostAvailable", true)
        assertEquals(true, module.call("isEngineHostRunning"))
        service.onTaskRemoved(null)
        // 500 ms lets any stop that task removal posts run before the check.
        idle(500)
        assertEquals(true, module.call("isRunning"))

        module.call("stopEngineHost")
        idle()
        assertEquals(false, module.call("isEngineHostRunning"))
        service.onTaskRemoved(null)
        idle(500)
        assertEquals(false, module.call("isRunning"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun engineTimersAreHeldByOneHeadlessTaskUntilReleased() {
        // Two holds start only one headless task, keyed aprs-engine-timers.
        val tasks = HeadlessJsTaskContext.getInstance(host.reactContext)
        module.call("holdEngineTimers", true)
        module.call("holdEngineTimers", true)
        idle()
        assertEquals(listOf("aprs-engine-timers"), tasks.activeTasks.values.map { it.taskKey })
        // A single release ends the task even after two holds, so holds are not counted.
        module.call("holdEngineTimers", false)
        idle()
        assertTrue(tasks.activeTasks.isEmpty())

        module.call("holdEngineTimers", true)
        module.call("setEngineHostAvailable", true)
        // Destroying the module while it holds the timers with the engine host on ends both.
        module.destroy()
        destroyed = true
        idle()
        assertTrue(tasks.activeTasks.isEmpty())
        assertEquals(false, module.call("isEngineHostRunning"))
    }

    @Test
    fun batteryOptimizations() {
        val power = app.getSystemService(PowerManager::class.java)!!
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, module.call("isIgnoringBatteryOptimizations"))
        module.call("requestIgnoreBatteryOptimizations")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
    }
}
