/*
 * Shows a MapLibre map on an Android Auto surface by creating a virtual display on the car's
 * surface and showing a Presentation that holds the map view and two text overlays.
 * onSurfaceAvailable builds the views, registers this object as AprsHost.bridge and asks for the
 * map asynchronously. onMapReady loads the host's style JSON, and onStyleLoaded then pushes the
 * host's images, GeoJSON sources and car position into that style. Gesture callbacks pan, zoom and
 * hit-test the map, and followMode decides whether later position updates recentre the camera.
 * release tears everything down and runs before each rebuild and when the surface is destroyed,
 * while decoded bitmaps and composed icons stay cached between rebuilds.
 */
package app.ixvora

import android.app.Presentation
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.net.Uri
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat

import kotlin.math.ln

import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * The display, view and map fields are null outside the span between onSurfaceAvailable and
 * release, so each public method returns early while they are missing.
 */
class CarMapSurface(private val carContext: CarContext) : SurfaceCallback {

    private companion object {
        // Layers searched for a tapped marker.
        private val QUERY_LAYERS = arrayOf(
            "markers-station-icons",
            "markers-object-icons",
            "markers-overlays",
            "markers-plain",
            "markers-labels",
        )
    }

    /**
     * Only FOLLOWING lets centreOn recentre on later fixes. CENTRED means the camera was snapped
     * to the car once but does not track it, and OFF leaves the camera where the user put it.
     */
    enum class FollowMode { OFF, CENTRED, FOLLOWING }

    private var virtualDisplay: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private var mapView: MapView? = null
    private var titleView: TextView? = null
    private var lineView: TextView? = null
    private var map: MapLibreMap? = null
    private var style: Style? = null
    private var surfaceContainer: SurfaceContainer? = null
    private var visibleArea: Rect? = null
    private var cameraFramed = false
    /**
     * The host screen is refreshed only on a real change, so the repeated OFF writes from onScroll
     * trigger at most one refresh.
     */
    var followMode: FollowMode = FollowMode.FOLLOWING
        private set(value) {
            if (field != value) {
                field = value
                AprsHost.mapScreen?.refreshAll()
            }
        }
    /**
     * Keyed by style image name and shared by style images and car icons, so each image file is
     * decoded at most once while it stays cached.
     */
    private val bitmapCache = HashMap<String, Bitmap>()
    /**
     * Keyed by "body|overlay" so each body and overlay pair is composed only once.
     */
    private val iconCache = HashMap<String, CarIcon>()

    private val isFollowing: Boolean
        get() = followMode == FollowMode.FOLLOWING

    // Render the map into a virtual display backed by the car's surface.
    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        val surface = surfaceContainer.surface
        // Returning before release() leaves any existing display and map in place.
        if (surface == null) {
            Log.w("IxvoRa", "surface available without a surface")
            return
        }
        // Tears down the previous virtual display and map first, so a repeated callback does not
        // leave two presentations running on the same surface.
        release()
        this.surfaceContainer = surfaceContainer
        Log.i(
            "IxvoRa",
            "surface ${surfaceContainer.width}x${surfaceContainer.height} @" +
                "${surfaceContainer.dpi}dpi",
        )

        // MapLibre must be initialised before any MapView is created.
        MapLibre.getInstance(carContext)
        val dm = carContext.getSystemService(DisplayManager::class.java) ?: return
        // The virtual display copies the surface's size and dpi, so the views lay out in the car's
        // pixels.
        val vd = dm.createVirtualDisplay(
            "aprs-connect-car-map",
            surfaceContainer.width,
            surfaceContainer.height,
            surfaceContainer.dpi,
            surface,
            0,
        )
        virtualDisplay = vd
        // The Presentation's context is bound to the virtual display, so views made from it take
        // that display's metrics.
        val presentation = Presentation(carContext, vd.display)
        this.presentation = presentation
        val ctx = presentation.context
        // textureMode renders the map through a TextureView instead of a SurfaceView.
        val options = MapLibreMapOptions.createFromAttributes(ctx)
            .compassEnabled(false)
            .logoEnabled(false)
            .attributionEnabled(false)
            .textureMode(true)
        val mapView = MapView(ctx, options)
        this.mapView = mapView
        val container = FrameLayout(ctx)
        container.addView(
            mapView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        titleView = TextView(ctx).apply {
            text = carContext.getString(StringResources.mapCaption)
            textSize = 10f
            setTextColor(Color.rgb(0x44, 0x44, 0x44))
            setShadowLayer(2f, 0f, 0f, Color.WHITE)
            setPadding(8, 2, 8, 2)
        }
        container.addView(
            titleView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END,
            ),
        )
        // Info line, bottom-left. Hidden while it has no text.
        lineView = TextView(ctx).apply {
            // Seeds the line from the host's last status, so the text survives a surface rebuild.
            text = AprsHost.statusInfo["line"] as String? ?: ""
            textSize = 14f
            setTextColor(Color.WHITE)
            setShadowLayer(3f, 0f, 0f, Color.BLACK)
            setBackgroundColor(Color.argb(110, 0, 0, 0))
            setPadding(18, 8, 18, 8)
            maxLines = 1
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        container.addView(
            lineView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START,
            ),
        )
        presentation.setContentView(container)
        presentation.show()

        // No activity owns this MapView, so its lifecycle calls are made by hand here and undone
        // in release().
        mapView.onStart()
        mapView.onResume()
        val host = AprsHost
        // From here the host can push styles, images and sources through this object.
        host.bridge = this
        // The view is passed along so a callback from a view that was already replaced is ignored.
        mapView.getMapAsync { onMapReady(mapView, it) }
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        release()
    }

    override fun onScroll(distanceX: Float, distanceY: Float) {
        // Scroll distances run opposite to the content movement, so negate
        // them for the map. A deliberate pan stops following so the camera
        // isn't dragged back to the car.
        followMode = FollowMode.OFF
        map?.scrollBy(-distanceX, -distanceY)
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        val m = map ?: return
        // ln is undefined for zero or negative factors. For example, 0.5 gives dz = -1 and 2 gives
        // +1.
        if (scaleFactor <= 0f) return
        // MapLibre zoom: each doubling of scaleFactor adds one zoom level.
        val dz = ln(scaleFactor.toDouble()) / ln(2.0)
        // Duration 0 makes the zoom follow the pinch at once, and the focal point keeps the spot
        // under the fingers fixed.
        m.setZoom(m.cameraPosition.zoom + dz, PointF(focusX, focusY), 0L)
    }

    /**
     * Flings are ignored, so the map moves only by the distances that onScroll reports.
     */
    override fun onFling(velocityX: Float, velocityY: Float) {}

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        // Stored because applyInsets needs both the area and the container, and either may arrive
        // first.
        this.visibleArea = visibleArea
        applyInsets()
    }

    override fun onStableAreaChanged(stableArea: Rect) {}

    private fun onMapReady(view: MapView, m: MapLibreMap) {
        // A surface rebuild may have replaced mapView before this callback ran.
        if (mapView !== view) return
        map = m
        m.uiSettings.isAttributionEnabled = false
        applyInsets()
        // With no style yet, the map stays blank until the host calls loadStyle.
        AprsHost.styleJson?.let { loadStyle(it) }
    }

    // Pad the map and the overlay labels to the car's visible area.
    private fun applyInsets() {
        val container = surfaceContainer ?: return
        val b = visibleArea ?: return
        val left = b.left
        val top = b.top
        // Insets are distances from each edge. A 800x480 container with visible area
        // (100,0,780,460) gives padding 100, 0, 20, 20.
        val right = container.width - b.right
        val bottom = container.height - b.bottom
        map?.setPadding(left, top, right, bottom)
        (titleView?.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Keeps the caption in the bottom-right corner of the visible area.
            it.setMargins(0, 0, right, bottom)
            titleView?.layoutParams = it
        }
        // Floating label, bottom-left: keep it inside the visible area.
        (lineView?.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.setMargins(12, 0, 0, bottom)
            lineView?.layoutParams = it
            // Continuing that example, the line may be 800 - 20 - 24 = 756px wide, and never less
            // than 120px.
            lineView?.maxWidth = maxOf(container.width - right - 24, 120)
            lineView?.ellipsize = TextUtils.TruncateAt.END
        }
        // Re-aim whenever the visible area changes while following.
        val lat = AprsHost.lat
        val lon = AprsHost.lon
        // centreOn also frames the camera the first time, when the map becomes ready after a
        // position is known.
        if (isFollowing && lat != null && lon != null) centreOn(lat, lon)
    }

    fun addStyleImages(images: Map<String, String>) {
        // Does nothing until a style has loaded, and onStyleLoaded re-adds the host's images then.
        val s = style ?: return
        for ((name, path) in images) addStyleImage(s, name, path)
    }

    fun updateGeoJsonSource(id: String, geojson: String) {
        // Source ids missing from the current style are ignored.
        val s = style ?: return
        (s.getSource(id) as GeoJsonSource?)?.setGeoJson(geojson)
    }

    fun setLineText(text: String?) {
        val v = lineView ?: return
        v.text = text ?: ""
        // Both null and empty text hide the view so that no empty bar shows.
        v.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun loadStyle(json: String) {
        val m = map ?: return
        // The map is captured so that onStyleLoaded can drop a style that finishes after a
        // rebuild.
        m.setStyle(Style.Builder().fromJson(json)) { onStyleLoaded(m, it) }
    }

    private fun onStyleLoaded(expectedMap: MapLibreMap, loaded: Style) {
        // A style that finishes loading after release or a rebuild belongs to a map that is gone.
        if (map !== expectedMap) return
        style = loaded
        // Hand the new style the current images and source data.
        for ((name, path) in AprsHost.styleImages) addStyleImage(loaded, name, path)
        for ((id, geojson) in AprsHost.geoJsonSources) updateGeoJsonSource(id, geojson)
        val lat = AprsHost.lat
        val lon = AprsHost.lon
        // After a reset cameraFramed is false, so this frames the car at zoom 12.
        if (lat != null && lon != null) centreOn(lat, lon)
    }

    fun setZoom(level: Double) {
        // zoomBy takes a change, not a level: 1.0 zooms in one level and -1.0 zooms out one.
        map?.animateCamera(CameraUpdateFactory.zoomBy(level))
    }

    override fun onClick(x: Float, y: Float) {
        val m = map ?: return
        // Generous 28px hit area around the tap.
        val features = m.queryRenderedFeatures(
            RectF(x - 28f, y - 28f, x + 28f, y + 28f),
            *QUERY_LAYERS,
        )
        // Features without a "label" property cannot be matched to a station and are skipped.
        val station = features.firstOrNull { it.hasProperty("label") }
        if (station == null) {
            // Tapped empty map.
            AprsHost.closeDetail()
            return
        }
        // A labelled feature whose label is not a string ends the tap without closing the detail.
        val call = station.getStringProperty("label") ?: return
        // A missing or non-string kind counts as "station".
        val kind = if (station.hasProperty("kind")) station.getStringProperty("kind") ?: "station" else "station"
        AprsHost.notifyStation(call, kind)
    }

    fun reset() {
        release()
        // The composed car icons in iconCache are kept.
        bitmapCache.clear()
    }

    // Step off -> centred -> following, snapping back to the car each time.
    fun toggleFollowMode() {
        val lat = AprsHost.lat
        val lon = AprsHost.lon
        // Repeated taps move OFF to CENTRED to FOLLOWING, and FOLLOWING stays FOLLOWING.
        followMode = when (followMode) {
            FollowMode.OFF -> FollowMode.CENTRED
            FollowMode.CENTRED, FollowMode.FOLLOWING -> FollowMode.FOLLOWING
        }
        // The snap happens in every mode, but only when a position is known.
        if (lat != null && lon != null) map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
    }

    // Re-aim the camera at the car. The first call after a reset frames the
    // car at zoom 12; later calls leave the zoom alone and only recentre
    // while following.
    fun centreOn(lat: Double, lon: Double) {
        val m = map ?: return
        val target = LatLng(lat, lon)
        // release() clears this flag, so each new surface frames the car again.
        if (!cameraFramed) {
            cameraFramed = true
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 12.0))
            return
        }
        if (!isFollowing) return
        m.animateCamera(CameraUpdateFactory.newLatLng(target))
    }

    // Pan the camera and stop following, so centreOn() no longer recentres
    // it until the user re-selects a follow mode.
    fun panTo(lat: Double, lon: Double) {
        followMode = FollowMode.OFF
        map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
    }

    // Composite a CarIcon from the cached bitmaps (body first, overlay
    // second) so both layers scale together.
    fun buildCarIcon(bodyKey: String, overlayKey: String?): CarIcon? {
        // No overlay gives a key such as "car|".
        val cacheKey = "$bodyKey|${overlayKey ?: ""}"
        iconCache[cacheKey]?.let { return it }
        val body = loadCachedBitmap(bodyKey) ?: return null
        // A 24px body gives a 48x48 composite. The overlay is drawn from the same origin at the
        // same scale, so any part beyond the body's size is cropped.
        val size = body.width * 2
        val composite = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The body's density comes from decodeBitmap, so the composite keeps the same size in dp.
        composite.density = body.density
        val canvas = Canvas(composite)
        // Draw at 2x into the doubled canvas.
        canvas.scale(2f, 2f)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(body, 0f, 0f, paint)
        overlayKey?.let { loadCachedBitmap(it) }?.let { overlay ->
            canvas.drawBitmap(overlay, 0f, 0f, paint)
        }
        val icon = CarIcon.Builder(IconCompat.createWithBitmap(composite)).build()
        iconCache[cacheKey] = icon
        return icon
    }

    private fun addStyleImage(style: Style, name: String, path: String) {
        // Failed decodes are not cached, so they are tried again on the next call.
        var bitmap = bitmapCache[name] ?: decodeBitmap(path)?.also { bitmapCache[name] = it } ?: return
        style.addImage(name, bitmap)
    }

    private fun loadCachedBitmap(name: String): Bitmap? {
        bitmapCache[name]?.let { return it }
        // Names unknown to the host's style images give null.
        val path = AprsHost.styleImages[name] ?: return null
        return decodeBitmap(path)?.also { bitmapCache[name] = it }
    }

    private fun decodeBitmap(path: String): Bitmap? {
        // file:///android_res/ URIs and bare names resolve to app resources,
        // file:// URIs and absolute paths to files; other schemes give null.
        val decoded = when {
            path.startsWith("file:///android_res/") -> {
                val name = path.substringAfterLast('/').substringBeforeLast('.')
                loadResourceBitmap(name)
            }
            path.startsWith("file://") ->
                Uri.parse(path).path?.let { BitmapFactory.decodeFile(it) }
            path.contains("://") -> null
            path.startsWith("/") -> BitmapFactory.decodeFile(path)
            else -> loadResourceBitmap(path)
        } ?: return null
        // Density 160 is the mdpi baseline.
        decoded.density = DisplayMetrics.DENSITY_DEFAULT
        return decoded
    }

    private fun loadResourceBitmap(name: String): Bitmap? {
        val res: Resources = carContext.resources
        val pkg = carContext.packageName
        // Look the name up as a drawable, raw or mipmap resource.
        val id = listOf("drawable", "raw", "mipmap")
            .map { res.getIdentifier(name, it, pkg) }
            .firstOrNull { it != 0 }
            ?: run {
                Log.w("IxvoRa", "no resource for symbol image '$name'")
                return null
            }
        // inScaled=false keeps the resource's pixels unscaled by the display
        // density.
        val opts = BitmapFactory.Options().apply { inScaled = false }
        // decodeResource returns null when the resource is not a decodable image.
        return BitmapFactory.decodeResource(res, id, opts)
    }

    private fun release() {
        val host = AprsHost
        // Only clears the bridge when it still points here, so a newer instance stays registered.
        if (host.bridge === this) host.bridge = null
        style = null
        map = null
        // The map view shuts down before the presentation is dismissed and the display released,
        // which reverses the setup order.
        mapView?.let {
            it.onPause()
            it.onStop()
            it.onDestroy()
        }
        mapView = null
        titleView = null
        lineView = null
        presentation?.dismiss()
        presentation = null
        virtualDisplay?.release()
        virtualDisplay = null
        surfaceContainer = null
        visibleArea = null
        cameraFramed = false
        // When the mode was not FOLLOWING, the setter also refreshes the host screen.
        followMode = FollowMode.FOLLOWING
    }
}
