// Stand-in for MapLibre Native (a map renderer; not here): a style's data sources. A GeoJSON
// source keeps the point features of its data.
package org.maplibre.android.style.sources

import org.json.JSONObject
import org.maplibre.geojson.Feature

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
  var features: List<Feature> = emptyList()
    private set

  fun setGeoJson(json: String) {
    features = Feature.pointsOf(JSONObject(json))
  }
}
