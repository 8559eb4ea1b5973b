// Stand-in for MapLibre Native (a map renderer; not here): the library's one-time set-up, which
// must run before a MapView is made.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
  companion object {
    @Volatile private var instance: MapLibre? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): MapLibre =
      instance ?: MapLibre().also { instance = it }

    internal fun check() = checkNotNull(instance) { "MapLibre.getInstance must run before a MapView is made" }
  }
}
