// Stand-in for MapLibre Native (a map renderer; not here): a loaded map style, with its sources
// and its layers (each drawing one source). Images added to it are not kept: nothing draws them.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONObject
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source

class Style internal constructor(json: JSONObject) {
  private val sources = LinkedHashMap<String, Source>()
  internal val layerSources = LinkedHashMap<String, String>()

  init {
    val declared = json.optJSONObject("sources") ?: JSONObject()
    for (id in declared.keys()) {
      val source = declared.getJSONObject(id)
      sources[id] = if (source.optString("type") == "geojson") {
        GeoJsonSource(id).apply { source.opt("data")?.let { if (it is JSONObject) setGeoJson(it.toString()) } }
      } else {
        Source(id)
      }
    }
    val layers = json.optJSONArray("layers")
    for (i in 0 until (layers?.length() ?: 0)) {
      val layer = layers!!.getJSONObject(i)
      layer.optString("source").takeIf { it.isNotEmpty() }?.let { layerSources[layer.getString("id")] = it }
    }
  }

  fun getSource(id: String): Source? = sources[id]

  fun addImage(name: String, image: Bitmap) {}

  class Builder {
    internal var json: String? = null
      private set

    fun fromJson(json: String): Builder = apply { this.json = json }
  }

  fun interface OnStyleLoaded {
    fun onStyleLoaded(style: Style)
  }
}
