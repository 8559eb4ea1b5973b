/*
 * Holds one message to show in the car. fromJson fills it from a notification payload's "car"
 * object and requires its six string fields to be non-empty. The time defaults to now, and the
 * quiet flag is read from the payload's top level.
 */
package app.ixvora

import org.json.JSONObject

data class CarMessage(
    val self: String,
    val from: String,
    val text: String,
    val at: Long,
    val reply: String,
    val replyHint: String,
    val markRead: String,
    val quiet: Boolean,
) {
    companion object {
        private fun JSONObject.optNonEmptyString(key: String): String? {
            // optString with a "" fallback means a missing key and an empty value are treated the
            // same.
            val value = optString(key, "")
            return if (value.isNotEmpty()) value else null
        }

        // Parse the "car" sub-object out of a notification payload; null when
        // it or any required field is absent or empty.
        fun fromJson(json: JSONObject?): CarMessage? {
            if (json == null) return null
            val car = json.optJSONObject("car") ?: return null
            return CarMessage(
                self = car.optNonEmptyString("self") ?: return null,
                from = car.optNonEmptyString("from") ?: return null,
                text = car.optNonEmptyString("text") ?: return null,
                at = car.optLong("at", System.currentTimeMillis()),
                reply = car.optNonEmptyString("reply") ?: return null,
                replyHint = car.optNonEmptyString("replyHint") ?: return null,
                markRead = car.optNonEmptyString("markRead") ?: return null,
                quiet = json.optBoolean("quiet", false),
            )
        }
    }
}
