/*
 * Parses a search reply into its query text and station items, and gives null when the string is
 * not valid JSON.
 */
package app.ixvora

import org.json.JSONObject

class SearchResult(val query: String, val items: List<StationItem>) {
    companion object {
        fun parse(json: String): SearchResult? {
            val payload = runCatching { JSONObject(json) }.getOrNull() ?: return null
            return SearchResult(payload.optString("query"), StationItem.parseList(payload.optJSONArray("items")))
        }
    }
}
