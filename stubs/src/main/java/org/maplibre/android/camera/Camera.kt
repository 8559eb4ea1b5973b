// Stand-in for MapLibre Native (a map renderer; not here): where the camera looks, the moves the
// app asks for, and the factory that makes them.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng, val zoom: Double)

/** A camera move: the position it gives from the current one. */
fun interface CameraUpdate {
  fun getCameraPosition(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
  @JvmStatic
  fun newLatLng(target: LatLng) = CameraUpdate { it.copy(target = target) }

  @JvmStatic
  fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate { CameraPosition(target, zoom) }

  @JvmStatic
  fun zoomBy(amount: Double) = CameraUpdate { it.copy(zoom = it.zoom + amount) }
}
