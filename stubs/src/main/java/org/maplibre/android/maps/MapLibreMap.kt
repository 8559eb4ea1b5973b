// Stand-in for MapLibre Native (a map renderer; not here): the map of a MapView. It keeps the
// camera (a Web Mercator camera over 512-pixel tiles, centred in the view less its padding), loads
// styles and answers which point features of the given layers lie under a screen rectangle.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Camera changes land at once and nothing is drawn; unlike MapLibre, which animates and queries
 * rendered tiles, this stub answers queries from GeoJSON points.
 */
class MapLibreMap internal constructor(private val view: MapView, options: MapLibreMapOptions) {
  private val main = Handler(Looper.getMainLooper())
  private val padding = IntArray(4)

  val uiSettings = UiSettings(options)

  var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
    private set

  private var style: Style? = null

  fun moveCamera(update: CameraUpdate) {
    cameraPosition = update.getCameraPosition(cameraPosition)
  }

  /** No animation here: the camera lands at once. */
  fun animateCamera(update: CameraUpdate) = moveCamera(update)

  /** Moves the map content by (x, y) pixels. */
  fun scrollBy(x: Float, y: Float) {
    val centre = world(cameraPosition.target, cameraPosition.zoom)
    cameraPosition = cameraPosition.copy(target = latLng(centre.x - x, centre.y - y, cameraPosition.zoom))
  }

  /** Zooms keeping the point under [focalPoint] where it is. */
  fun setZoom(zoom: Double, focalPoint: PointF, duration: Long) {
    // The duration is ignored and the zoom lands at once, whereas MapLibre eases over it.
    val anchor = fromScreen(focalPoint.x, focalPoint.y)
    cameraPosition = cameraPosition.copy(zoom = zoom)
    val moved = toScreen(anchor)
    scrollBy(focalPoint.x - moved.x, focalPoint.y - moved.y)
  }

  fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom
  }

  fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
    // Style JSON is parsed here, so malformed text throws from setStyle, unlike MapLibre, which
    // reports a failed load.
    val loaded = Style(JSONObject(builder.json ?: "{}"))
    main.post {
      style = loaded
      callback.onStyleLoaded(loaded)
    }
  }

  fun queryRenderedFeatures(rect: RectF, vararg layerIds: String): List<Feature> {
    val s = style ?: return emptyList()
    val sources = s.layerSources.filterKeys { layerIds.isEmpty() || it in layerIds }.values.toSet()
    return sources.mapNotNull { s.getSource(it) as? GeoJsonSource }
      .flatMap { it.features }
      .filter { toScreen(LatLng(it.latitude, it.longitude)).let { p -> rect.contains(p.x, p.y) } }
  }

  private fun centre() = PointF(
    padding[0] + (view.width - padding[0] - padding[2]) / 2f,
    padding[1] + (view.height - padding[1] - padding[3]) / 2f,
  )

  private fun toScreen(point: LatLng): PointF {
    val p = world(point, cameraPosition.zoom)
    val c = world(cameraPosition.target, cameraPosition.zoom)
    val screen = centre()
    return PointF((p.x - c.x + screen.x).toFloat(), (p.y - c.y + screen.y).toFloat())
  }

  private fun fromScreen(x: Float, y: Float): LatLng {
    val c = world(cameraPosition.target, cameraPosition.zoom)
    val screen = centre()
    return latLng(c.x + (x - screen.x), c.y + (y - screen.y), cameraPosition.zoom)
  }

  private class World(val x: Double, val y: Double)

  private fun size(zoom: Double) = 512.0 * 2.0.pow(zoom)

  private fun world(point: LatLng, zoom: Double): World {
    val lat = Math.toRadians(point.latitude)
    return World(
      (point.longitude + 180.0) / 360.0 * size(zoom),
      (1.0 - ln(tan(lat) + 1.0 / kotlin.math.cos(lat)) / PI) / 2.0 * size(zoom),
    )
  }

  private fun latLng(x: Double, y: Double, zoom: Double): LatLng {
    val n = PI - 2.0 * PI * y / size(zoom)
    return LatLng(Math.toDegrees(atan(0.5 * (exp(n) - exp(-n)))), x / size(zoom) * 360.0 - 180.0)
  }
}
