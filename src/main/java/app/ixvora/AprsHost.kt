/*
 * Holds the shared state and callbacks that link the car screens, the map bridge and a JS module.
 * The module hands over its callback lambdas through register, and methods such as sendOption,
 * requestSearch or requestBeacon call them when they are set; otherwise nothing happens. Setters
 * such as setLocation, setStationPage and updateStatusInfo store the incoming data first, then
 * refresh whichever screens or bridge are assigned at that moment. Screens put themselves into the
 * nullable screen fields, so any refresh or push is skipped while the matching field is null.
 * Style JSON, style images and GeoJSON sources are stored here as well as forwarded to the bridge.
 */
package app.ixvora

import android.util.Log

/**
 * Shared state between the car session's screens and the JS module, which registers its
 * callbacks through [register].
 */
object AprsHost {
    /**
     * Replaced only when StationPage.parse returns non-null, so a failed parse keeps the previous
     * page.
     */
    var overlay: StationPage? = null
        private set

    /** Last known position, null when unknown. */
    var lat: Double? = null
        private set

    var lon: Double? = null
        private set

    var isSessionActive: Boolean = false
        private set

    var isDarkMode: Boolean = false
        private set

    var styleJson: String? = null
        set(json) {
            field = json
            // A null style is stored but not forwarded, and a non-null one reaches the bridge only
            // if a bridge is set at that moment.
            if (json != null) bridge?.loadStyle(json)
        }

    /**
     * Insertion-ordered; a repeated key overwrites its value but keeps its first position.
     */
    val styleImages = LinkedHashMap<String, String>()

    /**
     * Keyed by source id, so a later setGeoJsonSource with the same id replaces the stored
     * GeoJSON.
     */
    val geoJsonSources = LinkedHashMap<String, String>()

    var themeScreen: ThemeScreen? = null

    var settingsJson: String? = null
        set(json) {
            field = json
            // Both screens are refreshed on every assignment, including null.
            optionsScreen?.refresh()
            themeScreen?.refresh()
        }

    var searchScreen: SearchScreen? = null

    var searchResult: SearchResult? = null
        private set

    var optionsScreen: OptionsScreen? = null

    var isJsReady: Boolean = false
        private set

    /**
     * Replaced as a whole by updateStatusInfo, never merged.
     */
    val statusInfo = HashMap<String, Any?>()

    var compactScreen: IxvoRaScreen? = null

    var mapScreen: MapTemplateScreen? = null

    var bridge: CarMapSurface? = null

    /**
     * Used only as an identity token by unregister. A new register call overwrites an earlier one
     * without any check.
     */
    private var module: Any? = null

    private var sessionChanged: ((Boolean, Boolean) -> Unit)? = null

    private var beaconRequested: (() -> Unit)? = null

    private var optionChanged: ((String, Any) -> Unit)? = null

    private var stationRequested: ((String, String) -> Unit)? = null
    private var searchRequested: ((String) -> Unit)? = null

    var detailScreen: StationScreen? = null

    var statusJson: String? = null
        private set

    private var navigatedTo: ((String, Boolean) -> Unit)? = null

    fun register(
        module: Any,
        sessionChanged: (Boolean, Boolean) -> Unit,
        beaconRequested: () -> Unit,
        optionChanged: (String, Any) -> Unit,
        stationRequested: (String, String) -> Unit,
        searchRequested: (String) -> Unit,
        navigatedTo: (String, Boolean) -> Unit,
    ) {
        this.module = module
        this.sessionChanged = sessionChanged
        this.beaconRequested = beaconRequested
        this.optionChanged = optionChanged
        this.stationRequested = stationRequested
        this.searchRequested = searchRequested
        this.navigatedTo = navigatedTo
    }

    fun unregister(module: Any) {
        // Reference comparison. If module A registers and then B registers, a later unregister(A)
        // leaves B's callbacks in place.
        if (this.module !== module) return
        this.module = null
        sessionChanged = null
        beaconRequested = null
        optionChanged = null
        stationRequested = null
        searchRequested = null
        navigatedTo = null
        // Refreshes the map screens only if the JS side had been marked ready.
        setJsReady(false)
    }

    fun onSessionStarted(dark: Boolean) {
        isSessionActive = true
        isDarkMode = dark
        Log.i("IxvoRa", "session started dark=$dark")
        sessionChanged?.invoke(true, dark)
    }

    fun onSessionEnded() {
        isSessionActive = false
        Log.i("IxvoRa", "session ended")
        // Passes the last known dark mode, which is not reset when the session ends.
        sessionChanged?.invoke(false, isDarkMode)
    }

    fun setDarkMode(dark: Boolean) {
        // Repeated values are dropped, so sessionChanged fires only on an actual day/night switch.
        if (isDarkMode == dark) return
        isDarkMode = dark
        sessionChanged?.invoke(isSessionActive, dark)
    }

    fun setJsReady(ready: Boolean) {
        // Only real transitions log and refresh the map screens.
        if (isJsReady == ready) return
        isJsReady = ready
        Log.i("IxvoRa", "js ready=$ready")
        mapScreen?.refreshAll()
    }

    fun setLocation(latitude: Double, longitude: Double) {
        lat = latitude
        lon = longitude
        bridge?.centreOn(latitude, longitude)
        mapScreen?.refreshIfNeeded()
    }

    fun clearLocation() {
        // Only the stored values are cleared; the bridge and map screen are not told.
        lat = null
        lon = null
    }

    fun addStyleImages(added: Map<String, String>) {
        styleImages.putAll(added)
        bridge?.addStyleImages(added)
    }

    fun setStationPage(json: String) {
        // The elvis return also skips the refresh when parsing fails.
        overlay = StationPage.parse(json) ?: return
        mapScreen?.refreshIfNeeded()
    }

    /** Stores the station JSON and refreshes the open [detailScreen], or pushes one over the map screen. */
    fun showDetail(json: String) {
        // Stored before either branch, so the JSON is in place whether the open screen is
        // refreshed or a new one is pushed.
        statusJson = json
        val screen = detailScreen
        if (screen != null) {
            screen.refresh()
            return
        }
        // With neither a detail screen nor a map screen, the JSON stays stored but nothing is
        // shown.
        val host = mapScreen ?: return
        host.screenManager.push(StationScreen(host.carContext))
    }

    fun setSearchResult(json: String) {
        searchResult = SearchResult.parse(json) ?: return
        searchScreen?.refresh()
    }

    fun setGeoJsonSource(id: String, geojson: String) {
        geoJsonSources[id] = geojson
        bridge?.updateGeoJsonSource(id, geojson)
    }

    /** The navigation screen is only refreshed when the title changes. */
    fun updateStatusInfo(next: Map<String, Any?>) {
        // Compared before clearing. For example, {"title":"A"} followed by
        // {"title":"A","line":"x"} does not refresh the compact screen, but the new line text
        // still goes to the bridge.
        val titleChanged = statusInfo["title"] != next["title"]
        statusInfo.clear()
        statusInfo.putAll(next)
        if (titleChanged) compactScreen?.refresh()
        // A missing "line" key sends null to the bridge.
        bridge?.setLineText(next["line"] as String?)
    }

    fun showMessage(message: String) {
        mapScreen?.showMessage(message)
    }

    fun sendOption(key: String, value: Any) {
        optionChanged?.invoke(key, value)
    }

    fun requestSearch(query: String) {
        searchRequested?.invoke(query)
    }

    fun selectPlace(place: StationItem) {
        bridge?.panTo(place.latitude, place.longitude)
        // The place's id and kind go to the module as the callsign and kind pair.
        notifyStation(place.id, place.kind)
    }

    fun requestBeacon() {
        beaconRequested?.invoke()
    }

    fun notifyStation(callsign: String, kind: String) {
        stationRequested?.invoke(callsign, kind)
    }

    fun notifyNavigated(from: String, navigated: Boolean) {
        navigatedTo?.invoke(from, navigated)
    }

    /**
     * Pops from the detail screen's manager, and does nothing when no detail screen is registered.
     */
    fun closeDetail() {
        (detailScreen ?: return).screenManager.pop()
    }
}
