/*
 * Turns a drawable resource into a tinted CarIcon by drawing it onto a fresh 96x96 ARGB bitmap.
 * The result is memoized by resource id and tint, so repeated calls return the same instance.
 */
package app.ixvora

import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.car.app.CarContext
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

/** Draws drawable resources into 96x96 bitmap car icons, cached per (resource, tint) pair. */
object IconCache {
    /**
     * Lookup relies on CarColor equality; entries are never evicted.
     */
    private val cache = HashMap<Pair<Int, CarColor>, CarIcon>()

    fun createIcon(carContext: CarContext, res: Int, tint: CarColor = CarColor.DEFAULT): CarIcon {
        val key = res to tint
        cache[key]?.let { return it }
        val drawable = ContextCompat.getDrawable(carContext, res)
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        // If the drawable cannot be loaded, the transparent bitmap is still wrapped and cached.
        drawable?.apply {
            setBounds(0, 0, 96, 96)
            draw(Canvas(bitmap))
        }
        val icon = CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).setTint(tint).build()
        cache[key] = icon
        return icon
    }
}
