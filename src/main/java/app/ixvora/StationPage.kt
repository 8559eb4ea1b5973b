package app.ixvora

import org.json.JSONObject

// The parsed station page: its caption strings, whether distances read in
// imperial units, and the pinned and nearby item lists.
class StationPage(
    val title: String?,
    val empty: String?,
    val heard: String?,
    val navigate: String?,
    val navigateFailed: String?,
    val searchHint: String?,
    val searchEmpty: String?,
    val imperial: Boolean,
    val pinned: List<StationItem>,
    val nearby: List<StationItem>,
) {
  // Every item by its key; a nearby item replaces a pinned one with the same key.
  val stationsByKey: Map<String, StationItem> =
      (pinned + nearby).associateByTo(HashMap<String, StationItem>()) { it.key }

  companion object {
    /**
     * optString returns an empty string for a missing key, so absent and blank captions both end
     * up null.
     */
    private fun optNonBlank(item: JSONObject, key: String): String? {
      return item.optString(key).ifBlank { null }
    }

    // Null when the text is not a JSON object.
    fun parse(json: String): StationPage? {
      // Malformed text or a top-level array makes the JSONObject constructor throw, which
      // runCatching turns into null.
      val item = runCatching { JSONObject(json) }.getOrNull() ?: return null
      // Only the exact value "imperial" sets imperial; any other or missing value leaves it false.
      // Missing item arrays give empty lists.
      return StationPage(
          title = optNonBlank(item, "title"),
          empty = optNonBlank(item, "empty"),
          heard = optNonBlank(item, "heard"),
          navigate = optNonBlank(item, "navigate"),
          navigateFailed = optNonBlank(item, "navigateFailed"),
          searchHint = optNonBlank(item, "searchHint"),
          searchEmpty = optNonBlank(item, "searchEmpty"),
          imperial = item.optString("units") == "imperial",
          pinned = StationItem.parseList(item.optJSONArray("pinned")),
          nearby = StationItem.parseList(item.optJSONArray("nearby")),
      )
    }
  }
}
