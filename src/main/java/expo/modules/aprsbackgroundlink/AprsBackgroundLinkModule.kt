/*
 * Bridges JavaScript to a background foreground service and an engine host, with shared state held
 * in the static fields of BackgroundLinkService, EngineHost and EngineHostRegistry. OnCreate
 * installs callbacks that turn service ticks and location fixes into "onTick" and "onLocation"
 * events and registers this module as the engine host module. OnDestroy undoes only what still
 * belongs to this instance. start either hands a new intent to a live service instance or launches
 * the service and then polls on the main looper for its verdict. Timer holds, engine stops and
 * polling all run on the main thread through one handler.
 */
package expo.modules.aprsbackgroundlink

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import enginehost.EngineHost
import enginehost.EngineHostRegistry
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Modules bridge for the APRS background link.
 */
class AprsBackgroundLinkModule : Module() {

    // Callbacks handed to the service; kept so OnDestroy only clears its own.
    private var tickCallback: (() -> Unit)? = null
    private var locationCallback: ((Location) -> Unit)? = null

    // Id of the headless JS task that keeps the engine timers alive, or null when not held.
    private var timerHoldTaskId: Int? = null

    /**
     * Every timer hold change and every poll step is posted here, so timerHoldTaskId is only read
     * and written on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Functions that use this fail with IllegalArgumentException rather than working on a null
     * context when React has no context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalArgumentException("no react context")

    override fun definition() = ModuleDefinition {
        Name("AprsBackgroundLink")

        Events("onTick", "onLocation")

        OnCreate {
            val tick = {
                sendEvent("onTick", emptyMap<String, Any?>())
            }
            tickCallback = tick
            BackgroundLinkService.tickCallback = tick

            // Optional fields become null when the fix lacks them. Float accuracy, speed and
            // bearing are widened to Double, and the fix time in epoch milliseconds is sent as a
            // Double.
            val loc: (Location) -> Unit = { location ->
                sendEvent("onLocation", mapOf(
                    "coords" to mapOf(
                        "latitude" to location.latitude,
                        "longitude" to location.longitude,
                        "altitude" to if (location.hasAltitude()) location.altitude else null,
                        "accuracy" to if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                        "speed" to if (location.hasSpeed()) location.speed.toDouble() else null,
                        "heading" to if (location.hasBearing()) location.bearing.toDouble() else null
                    ),
                    "timestamp" to location.time.toDouble()
                ))
            }
            locationCallback = loc
            BackgroundLinkService.locationCallback = loc

            EngineHostRegistry.module = this@AprsBackgroundLinkModule
        }

        OnDestroy {
            // Only clear the service's callbacks if they are still ours.
            if (BackgroundLinkService.tickCallback === tickCallback) {
                BackgroundLinkService.tickCallback = null
            }
            if (BackgroundLinkService.locationCallback === locationCallback) {
                BackgroundLinkService.locationCallback = null
            }
            tickCallback = null
            locationCallback = null

            // Only unregister if the registry still points at this module.
            if (EngineHostRegistry.module === this@AprsBackgroundLinkModule) {
                EngineHostRegistry.module = null
                // The host is marked unavailable only when this module was the registered one.
                EngineHost.setAvailable(false)
            }

            // Releases any held timer task on the main thread, in the same order as other hold
            // changes.
            mainHandler.post { setTimerHold(false) }
        }

        Function("setEngineHostAvailable") { available: Boolean ->
            EngineHost.setAvailable(available)
        }

        Function("isEngineHostRunning") {
            EngineHost.isRunning()
        }

        AsyncFunction("stopEngineHost") {
            // The promise resolves true at once, before the posted stop has run.
            mainHandler.post { EngineHost.stop() }
            true
        }

        Function("holdEngineTimers") { hold: Boolean ->
            mainHandler.post { setTimerHold(hold) }
        }

        Function("isRunning") {
            BackgroundLinkService.active
        }

        Function("isLocating") {
            BackgroundLinkService.locationRequested
        }

        Function("lastStartError") {
            BackgroundLinkService.lastError
        }

        AsyncFunction("start") { title: String, body: String, location: Boolean, locationIntervalMs: Int, locationMinDistanceM: Double, microphone: Boolean, promise: Promise ->
            val intent = Intent(context, BackgroundLinkService::class.java)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("location", location)
                .putExtra("microphone", microphone)
                .putExtra("locationIntervalMs", locationIntervalMs)
                .putExtra("locationMinDistanceM", locationMinDistanceM.toFloat())
            // Cleared first so that an earlier stop request does not cancel this start.
            BackgroundLinkService.stopRequested.set(false)
            // A live service instance just takes the new configuration.
            if (BackgroundLinkService.isInstanceAlive) {
                // The live instance picks up the new configuration itself, so no verdict is
                // awaited.
                BackgroundLinkService.queuedStartIntent = intent
                promise.resolve(true)
                return@AsyncFunction
            }
            if (!BackgroundLinkService.active) {
                BackgroundLinkService.expectingStart = true
            }
            // Snapshot the start count so the verdict belongs to this start.
            val before = BackgroundLinkService.startCount
            try {
                // This can throw, for example when Android refuses a foreground start. The catch
                // then drops expectingStart and keeps the message in lastError for lastStartError.
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                BackgroundLinkService.expectingStart = false
                // Falls back to the exception's class name when it carries no message.
                val message = e.message ?: e.javaClass.simpleName
                BackgroundLinkService.lastError = message
                promise.reject(StartFailedException(message))
                return@AsyncFunction
            }
            // A 5000 ms budget in 25 ms steps allows about 200 checks before giving up.
            mainHandler.post { awaitStartResult(before, promise, 5000L) }
        }

        AsyncFunction("stop") {
            // Drops any pending configuration so a queued start is not applied after this stop.
            BackgroundLinkService.queuedStartIntent = null
            if (BackgroundLinkService.isInstanceAlive) {
                // A live instance is told through the flag instead of through stopService.
                BackgroundLinkService.stopRequested.set(true)
            } else {
                context.stopService(Intent(context, BackgroundLinkService::class.java))
            }
            true
        }

        Function("isIgnoringBatteryOptimizations") {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

        AsyncFunction("requestIgnoreBatteryOptimizations") {
            val intent = Intent(
                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                Uri.parse("package:" + context.packageName)
            )
            val activity = appContext.currentActivity
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                // Starting an activity from a non-activity context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            true
        }
    }

    // Polls every 25 ms for the Service's verdict on this start; resolves once.
    private fun awaitStartResult(before: Int, promise: Promise, leftMs: Long) {
        // A changed start count means the service has handled a start since the snapshot. It
        // counts as success if the service is active or did not report failure.
        if (BackgroundLinkService.startCount != before) {
            if (BackgroundLinkService.active || !BackgroundLinkService.startFailed) {
                promise.resolve(true)
            } else {
                promise.reject(StartFailedException(BackgroundLinkService.lastError ?: "Android refused it"))
            }
            return
        }
        // On timeout the start is treated as successful, not rejected. With leftMs at 5000 the
        // value reaches 0 after 200 reposts.
        if (leftMs <= 0) {
            promise.resolve(true)
        } else {
            mainHandler.postDelayed({ awaitStartResult(before, promise, leftMs - 25) }, 25)
        }
    }

    // Holds or releases a headless JS task so the engine's JS timers keep running.
    private fun setTimerHold(hold: Boolean) {
        val current = timerHoldTaskId
        // Already in the requested state, so nothing changes: holding with an id present, or
        // releasing with none.
        if (hold == (current != null)) {
            return
        }
        // Without a ReactContext no headless task can be started, and the state stays unchanged.
        val reactContext = appContext.reactContext as? ReactContext ?: return
        val tasks = HeadlessJsTaskContext.getInstance(reactContext)
        try {
            if (current == null) {
                // Starts a task keyed "aprs-engine-timers" with empty data and a timeout of 0,
                // which sets no timeout, and it is allowed while the app is in the foreground. The
                // returned id is kept for the release.
                timerHoldTaskId = tasks.startTask(
                    HeadlessJsTaskConfig("aprs-engine-timers", Arguments.createMap(), 0L, true)
                )
            } else {
                // The id is cleared before finishing, so a throwing finishTask still leaves the
                // hold marked as released.
                timerHoldTaskId = null
                tasks.finishTask(current)
            }
        } catch (e: RuntimeException) {
            // Failures are only logged. A failed start leaves the id null, so a later call can
            // retry.
            Log.e("AprsEngineHost", "could not change the timer hold", e)
        }
    }
}
