// Stand-in for MapLibre's GeoJSON types (part of a map renderer; not here): one point feature and
// its properties, read from GeoJSON text.
package org.maplibre.geojson

import org.json.JSONObject

class Feature(val longitude: Double, val latitude: Double, private val properties: JSONObject) {
  fun hasProperty(key: String): Boolean = properties.has(key)

  fun getStringProperty(key: String): String? = if (properties.isNull(key)) null else properties.optString(key)

  companion object {
    /** The point features of a FeatureCollection, a Feature or a bare Point; other geometries are skipped. */
    fun pointsOf(geojson: JSONObject): List<Feature> = when (geojson.optString("type")) {
      "FeatureCollection" -> geojson.optJSONArray("features")?.let { all ->
        (0 until all.length()).mapNotNull { all.optJSONObject(it) }.flatMap { pointsOf(it) }
      }.orEmpty()
      "Feature" -> geojson.optJSONObject("geometry")?.let { point(it, geojson.optJSONObject("properties") ?: JSONObject()) }
        .let { listOfNotNull(it) }
      "Point" -> listOfNotNull(point(geojson, JSONObject()))
      else -> emptyList()
    }

    private fun point(geometry: JSONObject, properties: JSONObject): Feature? {
      if (geometry.optString("type") != "Point") return null
      val coordinates = geometry.optJSONArray("coordinates") ?: return null
      return Feature(coordinates.optDouble(0), coordinates.optDouble(1), properties)
    }
  }
}
