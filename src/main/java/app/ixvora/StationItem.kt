package app.ixvora

import org.json.JSONArray
import org.json.JSONObject

// One station item from the page JSON: where it is, when it was heard, whether
// it is pinned, and the icon and overlay of its symbol.
class StationItem(
    val id: String,
    val kind: String,
    val text: String,
    val latitude: Double,
    val longitude: Double,
    val heardAt: Long,
    val pinned: Boolean,
    val icon: String?,
    val overlay: String?,
) {
  // Kind and id joined; the page indexes its items by this.
  val key: String
    get() = "$kind:$id"

  companion object {
    fun parse(item: JSONObject): StationItem? {
      // A missing id reads as an empty string from optString, so a missing or blank id rejects the
      // item.
      val id = item.optString("id").ifBlank { return null }
      // Both coordinates must be present and numeric (a value optDouble cannot read gives NaN and
      // rejects the item); every other field falls back to a default.
      if (!item.has("latitude") || !item.has("longitude")) return null
      // The symbol is a nested object; a missing or blank part becomes null.
      val symbol = item.optJSONObject("symbol")
      // A missing kind becomes "station", a missing heardAt reads as 0, and a missing pinned flag
      // reads as false.
      return StationItem(
          id = id,
          kind = item.optString("kind").ifBlank { "station" },
          text = item.optString("text"),
          latitude = item.optDouble("latitude").takeUnless { it.isNaN() } ?: return null,
          longitude = item.optDouble("longitude").takeUnless { it.isNaN() } ?: return null,
          heardAt = item.optLong("heardAt"),
          pinned = item.optBoolean("pinned"),
          icon = symbol?.optString("icon")?.takeIf { it.isNotBlank() },
          overlay = symbol?.optString("overlay")?.takeIf { it.isNotBlank() },
      )
    }

    // Entries that are not objects, or that parse rejects, are skipped.
    fun parseList(array: JSONArray?): List<StationItem> {
      // A missing array gives an empty list, never null.
      if (array == null) return emptyList()
      return buildList {
        for (i in 0 until array.length()) {
          val item = array.optJSONObject(i) ?: continue
          add(parse(item) ?: continue)
        }
      }
    }
  }
}
