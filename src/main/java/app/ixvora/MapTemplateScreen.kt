package app.ixvora

import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * APRS station list screen. Draws a [MapWithContentTemplate] with the map
 * surface from [CarMapSurface] and a [ListTemplate] with station rows.
 * While there is no page yet, the list is shown as loading.
 *
 * @param carContext the Android Auto session context.
 */
class MapTemplateScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver { // listens to class lifecycle events

    private val mapSurface = CarMapSurface(carContext)

    /* Posts delayed work on the main thread. */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keeps the last seen item for each shown key, so a row stays when its station leaves the
     * page.
     */
    private val itemCache = HashMap<String, StationItem>()
    /**
     * Null until the first list is built. An empty list means the last build had no rows.
     */
    private var cachedIds: List<String>? = null
    /**
     * While true, the next build picks rows again instead of reusing the cached order.
     */
    private var firstLoad = true

    // to decide if we need to update the current map template, as it's actually need to regenerate the entire template
    private var lastSignature: String? = null
    private var lastLatitude: Double? = null
    private var lastLongitude: Double? = null
    private var lastUpdateMillis: Long = 0L
    private var firstVisibleRow: Int = 0  // first visible row index reported by the host
    private var pendingRefresh = false // flag to know if it's requested a refresh wihtout possibility of doing it at that moment
    private var refreshScheduled = false  // track if it's already scheduled a refresh
    private var awaitingAnswer = false

    init {
        lifecycle.addObserver(this)
    }

    // Row limit for the list from the host's constraints, kept within 1..20; 6 if it can't be read.
    private fun getMaxItems(): Int = try {
        val cm = carContext.getCarService(ConstraintManager::class.java)
        cm.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST).coerceIn(1, 20)
    } catch (e: RuntimeException) {
        6
    }

    /**
     * Build a template for browsing APRS stations.
     *
     * The number of rows is capped by [getMaxItems]: pinned stations first,
     * then nearby ones. Each row comes from [PlaceRows].
     *
     * Shows a loading list if there is no page yet, or the page's empty
     * message if it has no stations.
     */
    private fun buildMapTemplate(withActions: Boolean): Template {
        // A null page means no data yet, so a loading list is shown and no signature or position
        // baseline is recorded.
        val page = AprsHost.overlay

        // Header: title (overlay or default) + two actions
        val header = Header.Builder()
            .setTitle(page?.title ?: carContext.getString(StringResources.defaultTitle))
            .setStartHeaderAction(Action.APP_ICON)
            .addEndHeaderAction(Action.Builder()
                .setIcon(IconCache.createIcon(carContext, IconResources.phone))
                .setOnClickListener { openPhoneAction(this) }
                .build()
            )
            .addEndHeaderAction(Action.Builder()
                .setIcon(IconCache.createIcon(carContext, IconResources.settings))
                .setOnClickListener { openSettingsAction(this) }
                .build()
            )
            .build()

        // Shows a loading list if no page exists yet
        val list: ListTemplate = if (page == null) {
            ListTemplate.Builder()
                .setHeader(header)
                .setLoading(true)
                .build()
        } else {
            val listBuilder = ItemList.Builder()

            // Pick and cache the items we show this time
            val items = loadItems(page)
            if (items.isEmpty()) {
                listBuilder.setNoItemsMessage(
                    page.empty?: carContext.getString(StringResources.noStations)
                )
            }
            for (item in items) {
                listBuilder.addItem(PlaceRows.buildPlaceRow(carContext, item, page, withActions, "list"))
            }
            // Scroll position feeds onVisibleRowsChanged, which holds back refreshes while the list is
            // not at the top.
            listBuilder.setOnItemsVisibilityChangedListener { startIndex, endIndex ->
                onVisibleRowsChanged(this, startIndex, endIndex)
            }


            // Will be used later to check if there is a real change to update the screen
            lastSignature = buildSignature(page, items)
            // The position baseline for hasMovedFar is only reset when a list with rows is
            // actually built.
            lastLatitude = AprsHost.lat
            lastLongitude = AprsHost.lon
            lastUpdateMillis = SystemClock.uptimeMillis()

            ListTemplate.Builder()
                .setHeader(header)
                .setSingleList(listBuilder.build())
                .build()
        }

        // Map with the list as content, plus the map controls and the action strip
        return MapWithContentTemplate.Builder()
            .setContentTemplate(list)
            .setMapController(CarActions.buildMapController(carContext, mapSurface))
            .setActionStrip(
                CarActions.buildActionStrip(
                    carContext,
                    { openSearchAction(this) },
                    { onBeaconAction(this) },
                )
            )
            .build()
    }

    private fun buildMessageTemplate(titleRes: Int, messageRes: Int): Template {
        return MessageTemplate.Builder(carContext.getString(messageRes))
            .setTitle(carContext.getString(titleRes))
            .setHeaderAction(Action.APP_ICON)
            .setIcon(CarIcon.APP_ICON)
            .build()
    }

    private fun hasMovedFar(): Boolean {
        val curLat = AprsHost.lat
        val curLon = AprsHost.lon
        val fromLat = lastLatitude
        val fromLon = lastLongitude
        // Without both fixes, this counts as moved only when latitude went from missing to present
        // or back. Both missing means not moved.
        if (curLat == null || curLon == null || fromLat == null || fromLon == null) {
            return (curLat == null) != (fromLat == null)
        }
        val results = FloatArray(1)
        Location.distanceBetween(fromLat, fromLon, curLat, curLon, results)
        return results[0] >= 100f  // Big enough = 100 meters
    }

    private fun launchPhoneApp() {
        val intent = carContext.packageManager
            .getLaunchIntentForPackage(carContext.packageName)
        if (intent == null) {
            Log.e("IxvoRa", "no launch intent for ${carContext.packageName}")
            return
        }
        try {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            carContext.applicationContext
                .startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            CarToast.makeText(carContext, StringResources.openedOnPhone, CarToast.LENGTH_LONG).show()
        } catch (e: RuntimeException) {
            Log.e("IxvoRa", "could not open the app on the phone", e)
        }
    }

    /**
     * Pick which stations to show in the list. 
     * When Android asks again we keep the order we built before.
     */
    private fun loadItems(page: StationPage): List<StationItem> {
        val cached = cachedIds
        // An empty cached list followed by stations arriving forces a fresh pick, so the screen
        // does not stay empty.
        val cacheWasEmpty = cached != null && cached.isEmpty()
        val refresh = cacheWasEmpty && (page.pinned.isNotEmpty() || page.nearby.isNotEmpty())
        // Otherwise the previous order is kept. Ids found in neither the page nor the cache are
        // dropped.
        if (!firstLoad && cached != null && !refresh) {
            return cached.mapNotNull { id ->
                (page.stationsByKey[id] ?: itemCache[id])?.also { itemCache[id] = it }
            }
        }
        firstLoad = false
        val items = pickItems(page, getMaxItems())
        cachedIds = items.map { it.key }
        // Cleared so the cache holds only the rows shown now.
        itemCache.clear()
        items.forEach { itemCache[it.key] = it }
        return items
    }

    /**
     * Builds a text signature of the page and the shown rows.
     * It is compared later to tell whether anything visible changed.
     */
    private fun buildSignature(page: StationPage, list: List<StationItem>): String {
        val sb = StringBuilder()

        sb.append(page.title)
        sb.append('|')
        sb.append(page.heard)
        sb.append('|')
        sb.append(page.imperial)

        for (item in list) {
            sb.append('\n')
            sb.append(item.key)
            sb.append('|')
            sb.append(item.text)
            sb.append('|')
            sb.append(item.heardAt)
            sb.append('|')
            sb.append(item.pinned)
            sb.append('|')
            sb.append(item.icon)
            sb.append('|')
            sb.append(item.overlay)
            sb.append('|')
            sb.append(item.latitude)
            sb.append('|')
            sb.append(item.longitude)
        }

        return sb.toString()
    }

    /**
     * Pick up to [limit] stations to show: pinned first, then nearby ones.
     * The pinned stations get at least half of the rows, more if there are few nearby ones.
     */
    private fun pickItems(page: StationPage, limit: Int): List<StationItem> {
        // With limit 6 and 2 nearby, pinnedMax is max(3, 4) = 4. With 10 nearby it is max(3, -4) =
        // 3. It never exceeds limit, so the take below is never negative.
        val pinnedMax = maxOf(limit / 2, limit - page.nearby.size)
        val pinned = page.pinned.take(minOf(page.pinned.size, pinnedMax))
        // Nearby rows fill whatever pinned left. With limit 6 and 1 pinned, up to 5 nearby are
        // shown.
        val nearby = page.nearby.take(limit - pinned.size)
        return pinned + nearby
    }

    /**
     * Refresh the template if the rows changed, the position moved far, or the
     * last refresh is a minute old. Waits while the list is scrolled and keeps
     * at least [REFRESH_MIN_MS] between refreshes.
     */
    fun refreshIfNeeded() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        val page = AprsHost.overlay ?: return
        val cached = cachedIds
        // No list yet, or an empty list while stations now exist: rebuild at once, skipping the
        // throttle.
        if (cached == null || (cached.isEmpty() && (page.pinned.isNotEmpty() || page.nearby.isNotEmpty()))) {
            invalidate()
            return
        }
        // An empty list with no stations has nothing to compare.
        if (cached == null || cached.isEmpty()) return
        // Rows are rebuilt from the same ids as the last build, so the signature compares like
        // with like.
        val items = ArrayList<StationItem>()
        for (id in cached) {
            val item = page.stationsByKey[id] ?: itemCache[id]
            if (item != null) {
                items.add(item)
            }
        }

        val now = SystemClock.uptimeMillis()
        // A refresh is skipped only when the rows are unchanged, the position has not moved far,
        // and under a minute has passed.
        if (buildSignature(page, items) == lastSignature && !hasMovedFar() &&
            now - lastUpdateMillis < PERIODIC_REFRESH_MS) {
            return
        }

        if (firstVisibleRow > 0) {  // list is scrolled away from the top, refresh once it is back
            pendingRefresh = true
            return
        }

        if (!refreshScheduled) {  // make sure we don't refresh too often
            refreshScheduled = true  // "I'm refreshing you later, when possible by car"
            // check how long to wait before refreshing 
            val delay = maxOf(lastUpdateMillis + REFRESH_MIN_MS - now, 0L)
            handler.postDelayed(refreshRunnable, delay)
        }
    }

    /**
     * Reposts itself every minute from onStart until onStop or onDestroy removes it.
     */
    private val periodicRunnable = object : Runnable {
        override fun run() {
            refreshIfNeeded()
            handler.postDelayed(this, PERIODIC_REFRESH_MS)
        }
    }

    private val refreshRunnable = Runnable {
        refreshScheduled = false
        // Scroll is checked again at run time, since the list may have scrolled after scheduling.
        if (firstVisibleRow > 0) {
            pendingRefresh = true
        } else {
            invalidate()
        }
    }

    /**
     * Refreshes this screen and the detail and compact screens, if open.
     */
    fun refreshAll() {
        invalidate()
        val host = AprsHost
        host.detailScreen?.refresh()
        host.compactScreen?.refresh()
    }

    /**
     * Ask for fresh data; a toast shows if no answer comes within 20 seconds.
     */
    fun askForBeacon() {
        // Repeated taps while waiting start neither another timer nor another beacon request.
        if (awaitingAnswer) return
        awaitingAnswer = true
        handler.postDelayed(noResponseRunnable, 20_000)
        AprsHost.requestBeacon()
    }

    // Toast shown when no answer arrived in time
    private val noResponseRunnable = Runnable {
        // The flag is false here if showMessage answered first, so no toast appears.
        if (awaitingAnswer) {
            awaitingAnswer = false
            CarToast.makeText(carContext, StringResources.noResponse, CarToast.LENGTH_LONG).show()
        }
    }

    /**
     * Getting messages from the App
     */
    fun showMessage(message: String) {
        // An answer cancels the pending no-response toast.
        awaitingAnswer = false
        handler.removeCallbacks(noResponseRunnable)
        CarToast.makeText(carContext, message, CarToast.LENGTH_LONG).show()
    }

    fun buildWaitingTemplate(): Template {
        // Shown until the host is ready, with an action to open the app on the phone
        val open = Action.Builder()
            .setTitle(carContext.getString(StringResources.openOnPhone))
            .setOnClickListener(ParkedOnlyOnClickListener.create { onLaunchPhone(this) })
            .build()
        return MessageTemplate.Builder(carContext.getString(StringResources.waitingMessage))
            .setTitle(carContext.getString(StringResources.waitingTitle))
            .setHeaderAction(Action.APP_ICON)
            .setIcon(CarIcon.APP_ICON)
            .addAction(open)
            .build()
    }


    /**
     * Called by Android Auto (and also by invalidate()) to get the current template
     *
     * Hosts below API level 7 cannot display the [MapWithContentTemplate],
     * so they get a simple [MessageTemplate].
     *
     * Until the host is ready, a waiting message is shown instead.
     */
    override fun onGetTemplate(): Template {
        if (carContext.carAppApiLevel < CarAppApiLevels.LEVEL_7) {
            return buildMessageTemplate(StringResources.unsupportedTitle, StringResources.unsupportedMessage)
        }
        if (!AprsHost.isJsReady) {
            return try {
                buildWaitingTemplate()
            } catch (e: RuntimeException) {
                Log.e("IxvoRa", "waiting template rejected", e)
                buildMessageTemplate(StringResources.waitingTitle, StringResources.waitingMessage)
            }
        }
        // With actions included
        try {
            return buildMapTemplate(withActions = true)
        } catch (e: RuntimeException) {
            Log.e("IxvoRa", "map template rejected, trying without row actions", e)
        }
        // Retry without row actions
        return try {
            buildMapTemplate(withActions = false)
        } catch (e: RuntimeException) {  // if even withourt action, then error, then erro template
            Log.e("IxvoRa", "map template rejected", e)
            buildMessageTemplate(StringResources.errorTitle, StringResources.errorMessage)
        }
    }

    /**
     * [DefaultLifecycleObserver] Registers this screen with [AprsHost] and
     * sets the map state as the surface callback.
     */
    override fun onCreate(owner: LifecycleOwner) {
        AprsHost.mapScreen = this
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(mapSurface)
    }

    /**
     * [DefaultLifecycleObserver] After screen is gone. Removes pending callbacks
     * and unregisters from [AprsHost] and the surface.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        handler.removeCallbacks(noResponseRunnable)
        handler.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(periodicRunnable)
        val host = AprsHost
        // Only cleared if no other screen has registered since.
        if (host.mapScreen === this) {
            host.mapScreen = null
        }
        try {  // errors here are ignored
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
        } catch (e: Exception) {
        }
        mapSurface.reset()
    }

    /**
     * [DefaultLifecycleObserver] Arriving on the screen, as it's visible and interactive
     */
    override fun onStart(owner: LifecycleOwner) {
        // After a stop the list is picked fresh and assumed to be at the top, with no held-back
        // refresh.
        firstLoad = true
        firstVisibleRow = 0
        pendingRefresh = false
        handler.postDelayed(periodicRunnable, PERIODIC_REFRESH_MS)
    }

    /**
     * [DefaultLifecycleObserver] The app is going to the background.
     * Stops the periodic and the scheduled refresh.
     */
    override fun onStop(owner: LifecycleOwner) {
        // The no-response timer is left running here. Only onDestroy removes it.
        handler.removeCallbacks(periodicRunnable)
        handler.removeCallbacks(refreshRunnable)
        // Reset so refreshIfNeeded can schedule again after the next start.
        refreshScheduled = false
    }

    private companion object {
        private const val REFRESH_MIN_MS = 10_000L
        private const val PERIODIC_REFRESH_MS = 60_000L

        /**
         * Tracks the first visible row of the list; once the list is back at
         * the top, runs a refresh that was held back while it was scrolled.
         */
        private fun onVisibleRowsChanged(screen: MapTemplateScreen, startIndex: Int, endIndex: Int) {
            // A start index above 0 means the list is scrolled. That holds back refreshes.
            screen.firstVisibleRow = startIndex
            if (startIndex <= 0 && screen.pendingRefresh) {
                screen.pendingRefresh = false
                screen.refreshIfNeeded()
            }
        }

        private fun onLaunchPhone(screen: MapTemplateScreen) { screen.launchPhoneApp() }
        /**
         * Minimized is set before IxvoRaScreen is pushed.
         */
        private fun openPhoneAction(screen: MapTemplateScreen) { IxvoRaScreen.setMinimized(screen.carContext, true); screen.screenManager.push(IxvoRaScreen(screen.carContext)) }
        private fun openSettingsAction(screen: MapTemplateScreen) { screen.screenManager.push(OptionsScreen(screen.carContext)) }
        private fun openSearchAction(screen: MapTemplateScreen) { screen.screenManager.push(SearchScreen(screen.carContext)) }
        private fun onBeaconAction(screen: MapTemplateScreen) { screen.askForBeacon() }
    }
}
