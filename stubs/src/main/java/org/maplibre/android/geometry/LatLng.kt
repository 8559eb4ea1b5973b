// Stand-in for MapLibre Native (a map renderer; not here): a point on the map.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
