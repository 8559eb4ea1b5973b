// Stand-in for MapLibre Native (a map renderer; not here): the view that would draw the map. It
// follows the host's lifecycle calls and hands out its map once, after the call that asks for it,
// while the view is not destroyed. It draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import org.maplibre.android.MapLibre

class MapLibreMapOptions private constructor() {
  internal var attributionEnabled = true
    private set

  // Nothing is drawn here, so the compass, logo and texture switches are taken and not kept.
  fun compassEnabled(enabled: Boolean) = this
  fun logoEnabled(enabled: Boolean) = this
  fun attributionEnabled(enabled: Boolean) = apply { attributionEnabled = enabled }
  fun textureMode(enabled: Boolean) = this

  companion object {
    @JvmStatic
    fun createFromAttributes(context: Context) = MapLibreMapOptions()
  }
}

fun interface OnMapReadyCallback {
  fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context, options: MapLibreMapOptions) : FrameLayout(context) {
  private val main = Handler(Looper.getMainLooper())
  private val map: MapLibreMap
  private var state = "created"

  init {
    MapLibre.check()
    map = MapLibreMap(this, options)
  }

  fun onStart() { state = "started" }
  fun onResume() { state = "resumed" }
  fun onPause() { state = "paused" }
  fun onStop() { state = "stopped" }
  fun onDestroy() { state = "destroyed" }

  fun getMapAsync(callback: OnMapReadyCallback) {
    main.post { if (state != "destroyed") callback.onMapReady(map) }
  }
}

/** The UI switches of a map. */
class UiSettings internal constructor(options: MapLibreMapOptions) {
  var isAttributionEnabled = options.attributionEnabled
}
