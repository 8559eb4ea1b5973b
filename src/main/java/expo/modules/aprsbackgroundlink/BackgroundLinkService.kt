/*
 * Runs a foreground service that keeps a background link alive while location fixes, if requested,
 * go to a registered callback. onStartCommand reads the notification text and the location and
 * microphone flags from the start intent. It then enters the foreground with the widest service
 * type the permissions allow, falling back to special-use alone on Android 14+. After that it
 * holds a partial wake lock and posts a repeating tick. Fixes from the fused client or the
 * framework LocationManager reach locationCallback through dispatchLocation. Companion fields
 * report the outcome to callers and let a start or stop that arrives before onStartCommand be
 * handled there; onDestroy resets them.
 */
package expo.modules.aprsbackgroundlink

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.concurrent.atomic.AtomicBoolean

import location.LocationUtils
import location.PlayServices

import taskpolicy.TaskRemovalPolicy

// Foreground service that keeps the background receive link open, optionally
// together with location updates that are handed to the registered callback.
class BackgroundLinkService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Each run posts itself again, so one post gives a tick every TICK_MS until it is removed.
     * onStartCommand removes any pending run before posting, so repeated starts never stack two
     * chains.
     */
    private val keepAliveRunnable = object : Runnable {
        override fun run() {
            tickCallback?.invoke()
            handler.postDelayed(this, TICK_MS)
        }
    }

    // Created on first use, which only happens when Play services are available.
    private val fusedClient: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * The same callback instance is passed to both request and removal, so removeLocationUpdates
     * can match the earlier request.
     */
    private val fusedCallback: LocationCallback = LocationUpdateCallback()

    /**
     * Evaluated once per instance, so the start and stop paths always choose the same location
     * backend.
     */
    private val playServicesAvailable: Boolean by lazy { PlayServices.isAvailable(this) }
    private fun hasLocationPermission(): Boolean = LocationUtils.hasLocationPermission(this)

    private fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // Used when Google Play services is unavailable.
    private val locationManager: LocationManager by lazy {
        getSystemService(
            Context.LOCATION_SERVICE,
        ) as LocationManager
    }

    /**
     * A single listener instance, so removeUpdates cancels exactly the registration made in
     * startLegacyLocationUpdates.
     */
    private val legacyLocationListener = LocationListenerCompat { dispatchLocation(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Read together with expectingStart by isInstanceAlive.
        created = true
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // When the intent or an extra is missing, the default texts are used and both flags count
        // as false.
        val title = intent?.getStringExtra("title") ?: "Receiving in the background"
        val body =
            intent?.getStringExtra("body")
                ?: "Keeping the radio link open. Open the app to stop."
        val wantLocation = intent?.getBooleanExtra("location", false) ?: false
        val wantMicrophone = intent?.getBooleanExtra("microphone", false) ?: false
        createNotificationChannel()
        val notification = buildNotification(title, body)
        val defaultType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        // A flag whose permission is missing is dropped without an error. For example, location
        // and microphone both permitted gives LOCATION or SPECIAL_USE or MICROPHONE; location
        // without permission leaves only SPECIAL_USE.
        val wantedType =
            if (wantLocation && hasLocationPermission()) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                defaultType
            }
        // The microphone type is only claimed when it is requested and permitted.
        val typeRequested =
            if (wantMicrophone && hasMicrophonePermission()) {
                wantedType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                wantedType
            }
        // If the requested types are refused on Android 14+, retry with the
        // special-use type alone.
        var grantedType = typeRequested
        var startError: String? = null
        try {
            startForegroundCompat(notification, typeRequested)
        } catch (error: Exception) {
            startError = describeError(error)
        }
        // The retry only happens when extra types were asked for and the SDK is 34 or newer. On
        // older versions startForegroundCompat ignores the type, so a second call could not
        // differ.
        if (startError != null &&
            typeRequested != defaultType &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ) {
            try {
                startForegroundCompat(notification, defaultType)
                // A non-zero grantedType with a non-null startError means the service is running
                // in a degraded state. The text is kept in lastError as a warning rather than
                // treated as a failure.
                grantedType = defaultType
                startError = "Android did not allow location or the microphone from the background ($startError)"
            } catch (error: Exception) {
                // Zero marks a total failure, which the check below turns into a shutdown.
                grantedType = 0
                startError = describeError(error)
            }
        } else if (startError != null) {
            grantedType = 0
        }
        // This is cleared whether or not the start succeeded, so isInstanceAlive becomes false
        // after the first handled start.
        expectingStart = false
        // Counts every handled start, including failed ones.
        startCount += 1
        // On failure any queued start or stop is discarded, because no running instance remains to
        // act on it.
        if (startError != null && grantedType == 0) {
            lastError = startError
            startFailed = true
            restartPending = false
            stopRequested.set(false)
            queuedStartIntent = null
            active = false
            stopLocationUpdates()
            stopSelf()
            return START_NOT_STICKY
        }
        lastError = startError
        startFailed = false

        restartPending = false
        active = true
        // A stop that arrived while this instance was pending is carried out only now, after
        // startForeground has been called as a service started with startForegroundService must
        // do.
        if (stopRequested.getAndSet(false)) {
            stopBackgroundLink()
            return START_NOT_STICKY
        }
        acquireWakeLock()
        handler.removeCallbacks(keepAliveRunnable)
        handler.postDelayed(keepAliveRunnable, TICK_MS)
        // Before Android 14 the type is not passed, so location is always allowed. On 14+ it needs
        // the LOCATION bit; after the special-use fallback that bit is missing and updates are
        // stopped.
        val locationForegroundAllowed =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || (
                grantedType and
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            ) != 0
        if (wantLocation && locationForegroundAllowed) {
            // The defaults are 15000 ms and 0 m, where 0 m means no distance filter.
            startLocationUpdates(
                intent?.getIntExtra("locationIntervalMs", 15000) ?: 15000,
                intent?.getFloatExtra("locationMinDistanceM", 0f) ?: 0f,
            )
        } else {
            stopLocationUpdates()
        }
        // The stored intent is cleared before it is sent, so it is forwarded at most once.
        queuedStartIntent?.let {
            queuedStartIntent = null
            // Start the stored request now that the service is in the foreground.
            ContextCompat.startForegroundService(this, it)
        }
        return START_NOT_STICKY
    }

    // Shortly after the task is removed, stop the link unless something still
    // holds it open.
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // If the link is not active there is nothing to stop, so no delayed check is posted.
        if (!active) return
        // The check is delayed by 500 ms; stopUnlessKeptOpen re-reads active because a stop may
        // happen in between.
        handler.postDelayed({ stopUnlessKeptOpen() }, 500)
    }

    private fun stopUnlessKeptOpen() {
        if (!active ||
            TaskRemovalPolicy.keepsLinkOpen() ||
            TaskRemovalPolicy.keepsLinkOpenFor(applicationContext)
        ) {
            return
        }
        // This is reached only when the link is still active and TaskRemovalPolicy keeps nothing
        // open.
        stopBackgroundLink()
    }

    /**
     * Resets every shared flag so that the next instance starts from a known state, even if it was
     * destroyed mid-start.
     */
    override fun onDestroy() {
        created = false
        expectingStart = false
        active = false
        restartPending = false
        stopRequested.set(false)
        queuedStartIntent = null
        stopLocationUpdates()
        handler.removeCallbacks(keepAliveRunnable)
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    /**
     * Removes the notification along with the foreground state. active is cleared first so that a
     * pending stopUnlessKeptOpen returns early.
     */
    private fun stopBackgroundLink() {
        active = false
        stopLocationUpdates()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        // 2: low importance.
        val channel =
            NotificationChannelCompat
                .Builder("background-link", 2)
                .setName("Background receiving")
                .setDescription("Shown while APRS Connect keeps its receive link open in the background.")
                .build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
    }

    @Suppress("DEPRECATION")
    private fun startForegroundCompat(
        notification: Notification,
        type: Int,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The service type is only passed on Android 14 and later.
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Keeps the part of the message after the " callerApp=" marker, or the whole message if the
     * marker is absent, trimmed and capped at 160 characters. For "X callerApp=abc " the result is
     * "ExceptionName: abc"; a null or empty detail yields the class name alone.
     */
    private fun describeError(error: Exception): String {
        val detail =
            error.message?.substringAfter(" callerApp=")?.trim()?.take(160)
        return if (detail.isNullOrEmpty()) {
            error.javaClass.simpleName
        } else {
            "${error.javaClass.simpleName}: $detail"
        }
    }

    private fun buildNotification(
        title: String,
        body: String,
    ): Notification {
        // Tapping the notification opens the app.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // If the package has no launch intent, the notification is built with no tap action.
        var tap: PendingIntent? = null
        if (launchIntent != null) {
            tap =
                PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
        }

        val builder =
            NotificationCompat
                .Builder(this, "background-link")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(applicationInfo.icon)
                .setOngoing(true)
                // -1: low priority.
                .setPriority(-1)

        if (tap != null) {
            builder.setContentIntent(tap)
        }

        return builder.build()
    }

    // Uses the fused client when Play services are available, otherwise the
    // framework location manager.
    private fun startLocationUpdates(
        intervalMs: Int,
        minDistanceM: Float,
    ) {
        // If permission has been lost, the flag is cleared so that stopLocationUpdates will not
        // try to remove anything.
        if (!hasLocationPermission()) {
            locationRequested = false
            return
        }
        // While updates are already running, a later start with a new interval or distance does
        // not change the active request.
        if (locationRequested) return
        if (!playServicesAvailable) {
            startLegacyLocationUpdates(intervalMs, minDistanceM)
            return
        }

        // 100: high accuracy.
        val request =
            LocationRequest
                .Builder(100, intervalMs.toLong())
                .setMinUpdateDistanceMeters(minDistanceM)
                .setMinUpdateIntervalMillis(intervalMs.toLong())
                .setWaitForAccurateLocation(false)
                .build()
        // If the request is refused, locationRequested stays false, and the next start tries
        // again.
        try {
            fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
            locationRequested = true
        } catch (_: SecurityException) {
            locationRequested = false
        }
    }

    private fun startLegacyLocationUpdates(
        intervalMs: Int,
        minDistanceM: Float,
    ) {
        val provider = pickLocationProvider()
        if (provider == null) {
            locationRequested = false
            return
        }

        // 100: high accuracy.
        val request =
            LocationRequestCompat
                .Builder(intervalMs.toLong())
                .setQuality(100)
                .setMinUpdateIntervalMillis(intervalMs.toLong())
                .setMinUpdateDistanceMeters(minDistanceM)
                .build()
        try {
            // Fixes are delivered on the main thread through the same listener used for removal.
            LocationManagerCompat.requestLocationUpdates(locationManager, provider, request, ContextCompat.getMainExecutor(this), legacyLocationListener)
            locationRequested = true
        } catch (_: SecurityException) {
            locationRequested = false
        }
    }

    private fun stopLocationUpdates() {
        // Nothing was registered, so nothing is removed; this also makes repeated stops harmless.
        if (!locationRequested) return
        if (playServicesAvailable) {
            fusedClient.removeLocationUpdates(fusedCallback)
        } else {
            stopLegacyLocationUpdates()
        }
        locationRequested = false
    }

    private fun stopLegacyLocationUpdates() {
        LocationManagerCompat.removeUpdates(locationManager, legacyLocationListener)
    }

    /**
     * The order of preference is fused (API 31+), then GPS, then network. GPS is chosen whenever
     * the device lists it, enabled or not; network only if it is enabled. With none of these, no
     * updates start.
     */
    private fun pickLocationProvider(): String? {
        val providers = locationManager.allProviders
        // The fused provider is only offered from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && providers.contains(LocationManager.FUSED_PROVIDER)) {
            return LocationManager.FUSED_PROVIDER
        }
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER) &&
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            return LocationManager.NETWORK_PROVIDER
        }
        return null
    }

    // A named partial wake lock, held until the service is destroyed.
    private fun acquireWakeLock() {
        // If the lock is already held, a second start does not create a new one.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock =
            powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aprsconnect:background-link")
                .apply {
                    // Without reference counting, the single release in onDestroy frees the lock
                    // however often acquire ran.
                    setReferenceCounted(false)
                    acquire()
                }
    }

    private inner class LocationUpdateCallback : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A batch may hold several fixes, but only the newest is passed on; an empty result is
            // ignored.
            val fix = result.lastLocation ?: return
            dispatchLocation(fix)
        }
    }

    companion object {
        // Shared state; @Volatile because it is read from other threads.
        @Volatile
        var active: Boolean = false
            private set

        @Volatile
        var restartPending: Boolean = false

        @Volatile
        var queuedStartIntent: Intent? = null

        @Volatile
        var tickCallback: (() -> Unit)? = null

        @Volatile
        var locationCallback: ((Location) -> Unit)? = null

        @Volatile
        var locationRequested: Boolean = false
            private set

        /**
         * Atomic, so onStartCommand can read and clear a pending stop in one step via getAndSet.
         */
        val stopRequested = AtomicBoolean(false)

        @Volatile
        var startCount: Int = 0
            private set

        @Volatile
        var lastError: String? = null

        @Volatile
        var startFailed: Boolean = false
            private set

        /**
         * Set by the module when it sends a fresh start; cleared once the service has handled a
         * start.
         */
        @Volatile
        var expectingStart: Boolean = false

        @Volatile
        private var created: Boolean = false

        /**
         * A created instance has yet to handle the start it expects: a start or stop that comes
         * meanwhile is left to that onStartCommand (queuedStartIntent, stopRequested). A running
         * service takes them as a new start command and through stopService.
         */
        val isInstanceAlive: Boolean
            get() = created && expectingStart

        /**
         * If no callback is registered, fixes are dropped.
         */
        private fun dispatchLocation(fix: Location) {
            locationCallback?.invoke(fix)
        }

        private const val NOTIFICATION_ID = 43457

        // Interval of the keep-alive tick.
        private const val TICK_MS = 20_000L
    }
}
