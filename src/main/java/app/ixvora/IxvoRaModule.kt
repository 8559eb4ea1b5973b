/*
 * Exposes an Expo module named IxvoRa through which JS pushes map style, images, GeoJSON sources,
 * station and search results, options, status and its own position into AprsHost, and receives six
 * kinds of events back. On creation it registers with AprsHost, passing one lambda per event that
 * forwards to sendEvent; on destroy it drops any timer hold and unregisters. Most functions post
 * their work and return at once, so JS gets no result or error from AprsHost. holdTimers keeps a
 * headless JS task alive while held.
 */
package app.ixvora

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Native module bridging the React UI to the car session held by [AprsHost]. Calls from JS hop to the
 * main looper before reaching [AprsHost].
 */
class IxvoRaModule : Module() {
    /**
     * Every AprsHost call and every timerHold change goes through this handler. That keeps them on
     * the main thread in call order.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Task id returned by startTask while timers are held, null otherwise; applyTimerHold treats
     * its nullness as the current held state.
     */
    private var timerHold: Int? = null

    // Starts or finishes the headless JS task that holds the timers; does nothing if already in the wanted state.
    private fun applyTimerHold(hold: Boolean) {
        val current = timerHold
        // For example, hold=true with current=5 returns here, as does hold=false with
        // current=null, so repeated calls neither start a second task nor finish one twice.
        if (hold == (current != null)) return
        // With no ReactContext available nothing changes and timerHold keeps its old value.
        val context = appContext.reactContext as? ReactContext ?: return
        val taskContext = HeadlessJsTaskContext.getInstance(context)
        try {
            if (current == null) {
                // A timeout of 0 means the task never times out, and true allows it to run while
                // the app is in the foreground; if startTask throws, timerHold stays null.
                timerHold = taskContext.startTask(
                    HeadlessJsTaskConfig("IxvoRaTimers", Arguments.createMap(), 0L, true),
                )
                Log.i(TAG, "timers held")
            } else {
                // Cleared before finishTask, so even if finishTask throws, the hold counts as
                // released and a later hold=true can start a new task.
                timerHold = null
                taskContext.finishTask(current)
                Log.i(TAG, "timers released")
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "could not change the timer hold", e)
        }
    }

    override fun definition() = ModuleDefinition {
        Name("IxvoRa")

        // These names must match the ones passed to sendEvent in the OnCreate lambdas.
        Events("onSessionChanged", "onBeaconRequested", "onOptionChanged", "onStationRequested",
            "onSearchRequested", "onNavigated")

        OnCreate {
            // Registration is posted like every later call, so any Function call posted after it
            // reaches AprsHost only once this module is registered.
            handler.post {
                AprsHost.register(
                    this@IxvoRaModule,
                    { active: Boolean, darkMode: Boolean ->
                        sendEvent("onSessionChanged", mapOf("active" to active, "darkMode" to darkMode))
                    },
                    {
                        sendEvent("onBeaconRequested", emptyMap<String, Any>())
                    },
                    { key: String, value: Any ->
                        sendEvent("onOptionChanged", mapOf("key" to key, "value" to value))
                    },
                    { callsign: String, kind: String ->
                        sendEvent("onStationRequested", mapOf("callsign" to callsign, "kind" to kind))
                    },
                    { query: String ->
                        sendEvent("onSearchRequested", mapOf("query" to query))
                    },
                    { from: String, ok: Boolean ->
                        sendEvent("onNavigated", mapOf("from" to from, "ok" to ok))
                    },
                )
            }
        }

        Function("showStation") { detail: String ->
            handler.post { AprsHost.showDetail(detail) }
        }

        Function("setPlaces") { geojson: String ->
            handler.post { AprsHost.setStationPage(geojson) }
        }

        Function("setSearchResults") { geojson: String ->
            handler.post { AprsHost.setSearchResult(geojson) }
        }

        Function("setOptions") { json: String ->
            handler.post { AprsHost.settingsJson = json }
        }

        OnDestroy {
            handler.post {
                // Released before unregistering because timerHold lives on this instance; once the
                // module is gone, nothing else could finish the headless task.
                applyTimerHold(false)
                AprsHost.unregister(this@IxvoRaModule)
            }
        }

        Function("holdTimers") { hold: Boolean ->
            handler.post { applyTimerHold(hold) }
        }

        // This is not posted because it returns a value directly. It reads AprsHost on the calling
        // thread, not the main looper.
        Function("sessionState") {
            // Updates posted just before this call may not have run yet, so the returned values
            // can lag behind what JS last sent.
            mapOf(
                "active" to AprsHost.isSessionActive,
                "darkMode" to AprsHost.isDarkMode,
            )
        }

        Function("setReady") { ready: Boolean ->
            handler.post { AprsHost.setJsReady(ready) }
        }

        Function("setStyle") { styleJson: String ->
            handler.post { AprsHost.styleJson = styleJson }
        }

        Function("setImages") { map: Map<String, String> ->
            handler.post { AprsHost.addStyleImages(map) }
        }

        Function("setSourceData") { id: String, geojson: String ->
            handler.post { AprsHost.setGeoJsonSource(id, geojson) }
        }

        Function("setStatus") { status: Map<String, String> ->
            handler.post { AprsHost.updateStatusInfo(status) }
        }

        Function("setOwnPosition") { lat: Double, lng: Double ->
            handler.post { AprsHost.setLocation(lat, lng) }
        }

        Function("clearOwnPosition") {
            handler.post { AprsHost.clearLocation() }
        }

        Function("reportBeaconResult") { message: String ->
            handler.post { AprsHost.showMessage(message) }
        }
    }

    private companion object {
        const val TAG = "IxvoRa"
    }
}
