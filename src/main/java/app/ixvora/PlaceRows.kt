/*
 * Builds the list row used for a station on the car screens, and starts navigation to coordinates.
 * The row's second line is a spannable string built in steps. It starts with a distance span when
 * AprsHost has a position, and a duration span sits inside the page's heard text. toDistance picks
 * the unit from the distance and the page's imperial flag. Clicking the row selects the place in
 * AprsHost. The optional navigate action and StationScreen both use navigateTo, which reports
 * success or refusal to AprsHost with the caller's tag.
 */
package app.ixvora

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.model.Action
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.DurationSpan
import androidx.car.app.model.Row
import java.util.Locale
import kotlin.math.max
import kotlin.math.round

/**
 * The place row shared by the car screens: a distance span from the current
 * position, the place text, then the page string's own `{age}` token filled
 * by a duration span.
 */
object PlaceRows {
    fun buildPlaceRow(carContext: CarContext, place: StationItem, page: StationPage?, navigable: Boolean, from: String): Row {
        val line = SpannableStringBuilder()
        val host = AprsHost
        // The distance part appears only when both lat and lon are known; the line is still empty
        // here, so the span covers the one placeholder space at index 0.
        host.lat?.let { lat ->
            host.lon?.let { lon ->
                val meters = FloatArray(1)
                // distanceBetween writes the distance in meters into meters[0]; it is divided by
                // 1000 because toDistance expects kilometers.
                Location.distanceBetween(lat, lon, place.latitude, place.longitude, meters)
                line.append(" ")
                line.setSpan(
                    DistanceSpan.create(toDistance(meters[0] / 1000.0, page?.imperial == true)),
                    0,
                    1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        if (place.text.isNotBlank()) {
            // The ' · ' separator is added only after earlier content, so a row with no distance
            // starts directly with the place text.
            if (line.isNotEmpty()) line.append(" · ")
            line.append(place.text)
        }
        // The "heard" template uses {age} as a placeholder for the relative time.
        val template = page?.heard
        val at = template?.indexOf("{age}") ?: -1
        // The heard part needs a template that contains {age} and a positive heardAt; otherwise it
        // is left out entirely.
        if (template != null && at >= 0 && place.heardAt > 0L) {
            if (line.isNotEmpty()) line.append(" · ")
            // age is the index the token will have once appended, where it becomes one space that
            // carries the duration span. With line length 12 and template 'heard {age} ago', at is
            // 6, so the span covers 18 to 19.
            val age = line.length + at
            line.append(template.replace("{age}", " "))
            // Elapsed seconds since heardAt, clamped to zero so that a timestamp ahead of the
            // device clock gives no negative duration.
            line.setSpan(DurationSpan.create(max(0L, (System.currentTimeMillis() - place.heardAt) / 1000)), age, age + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val row = Row.Builder()
            .setTitle(if (place.pinned) "★ " + place.id else place.id)
            .setOnClickListener { AprsHost.selectPlace(place) }
        if (line.isNotEmpty()) row.addText(line)
        // An image is set only when the place has an icon and the bridge exists and returns a car
        // icon.
        place.icon?.let { icon -> host.bridge?.buildCarIcon(icon, place.overlay) }?.let { row.setImage(it) }
        // SearchScreen passes navigable = false, so its rows have no navigate action.
        if (navigable) {
            row.addAction(
                Action.Builder()
                    .setIcon(IconCache.createIcon(carContext, IconResources.navigate))
                    .setOnClickListener { navigateTo(carContext, place.latitude, place.longitude, from) }
                    .build(),
            )
        }
        return row.build()
    }

    /**
     * Under 0.1 mi the distance is shown in feet rounded to 10: 0.05 mi is 264 ft, round(26.4) =
     * 26, so 260 ft. Under 10 mi it uses one decimal, beyond that whole miles.
     */
    private fun toDistance(kilometers: Double, imperial: Boolean): Distance {
        if (imperial) {
            val miles = kilometers * 0.621371
            return when {
                miles < 0.1 -> Distance.create(round(miles * 5280 / 10) * 10, Distance.UNIT_FEET)
                miles < 10 -> Distance.create(miles, Distance.UNIT_MILES_P1)
                else -> Distance.create(miles, Distance.UNIT_MILES)
            }
        }
        return when {
            // Metric follows the same steps: 0.347 km gives round(34.7) = 35, so 350 m, then
            // kilometers with one decimal below 10 km.
            kilometers < 1 -> Distance.create(round(kilometers * 100) * 10, Distance.UNIT_METERS)
            kilometers < 10 -> Distance.create(kilometers, Distance.UNIT_KILOMETERS_P1)
            else -> Distance.create(kilometers, Distance.UNIT_KILOMETERS)
        }
    }

    /**
     * Hands a coordinate pair to whatever navigation app the car offers. A
     * refusal shows a toast in the car and is reported back as not navigated.
     */
    fun navigateTo(carContext: CarContext, lat: Double, lon: Double, from: String) {
        // Locale.US keeps the decimal separator a period whatever the device locale, with six
        // decimal places, for example geo:48.137154,11.576124.
        val uri = Uri.parse(String.format(Locale.US, "geo:%.6f,%.6f", lat, lon))
        try {
            // startCarApp signals refusal by throwing, so success is reported only after it
            // returns.
            carContext.startCarApp(Intent(CarContext.ACTION_NAVIGATE, uri))
            AprsHost.notifyNavigated(from, true)
        } catch (error: RuntimeException) {
            Log.e("IxvoRa", "no navigation app took $uri", error)
            val host = AprsHost
            // The overlay page's own failure text takes precedence over the built-in string.
            val reason = host.overlay?.navigateFailed ?: carContext.getString(StringResources.navigateFailed)
            CarToast.makeText(carContext, reason, CarToast.LENGTH_LONG).show()
            host.notifyNavigated(from, false)
        }
    }
}
