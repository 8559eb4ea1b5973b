/*
 * Maps short names to the drawable ids in app.aprs.R; each is a compile-time constant equal to its
 * R field.
 */
package app.ixvora

import app.aprs.R

/** The drawable ids of the car actions and the message notification actions (res/drawable). */
object IconResources {
    /**
     * Each name is its resource name less the ic_car_ prefix, in camel case: ic_car_zoom_in gives
     * zoomIn.
     */
    const val beacon = R.drawable.ic_car_beacon
    const val close = R.drawable.ic_car_close
    const val follow = R.drawable.ic_car_follow
    const val history = R.drawable.ic_car_history
    const val markRead = R.drawable.ic_car_mark_read
    const val navigate = R.drawable.ic_car_navigate
    const val phone = R.drawable.ic_car_phone
    const val recenter = R.drawable.ic_car_recenter
    const val reply = R.drawable.ic_car_reply
    const val search = R.drawable.ic_car_search
    const val settings = R.drawable.ic_car_settings
    const val zoomIn = R.drawable.ic_car_zoom_in
    const val zoomOut = R.drawable.ic_car_zoom_out
}
