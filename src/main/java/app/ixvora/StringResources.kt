/*
 * Maps short names to the string ids in app.aprs.R. A value is the resource's Int id, not its
 * text, so a caller resolves it through a context, as CarMapSurface does with
 * getString(mapCaption).
 */
package app.ixvora

import app.aprs.R

/** The string ids the car screens show (res/values/strings.xml). */
object StringResources {
    /**
     * Each name is its resource name less the car_ prefix, in camel case: car_navigate_failed
     * gives navigateFailed.
     */
    const val appTitle = R.string.car_app_title
    const val defaultTitle = R.string.car_default_title
    const val errorMessage = R.string.car_error_message
    const val errorTitle = R.string.car_error_title
    const val mapCaption = R.string.car_map_caption
    const val navigate = R.string.car_navigate
    const val navigateFailed = R.string.car_navigate_failed
    const val noData = R.string.car_no_data
    const val noResponse = R.string.car_no_response
    const val noStations = R.string.car_no_stations
    const val openOnPhone = R.string.car_open_on_phone
    const val openedOnPhone = R.string.car_opened_on_phone
    const val options = R.string.car_options
    const val searchEmpty = R.string.car_search_empty
    const val searchHint = R.string.car_search_hint
    const val templateError = R.string.car_template_error
    const val themeTitle = R.string.car_theme_title
    const val themesEmpty = R.string.car_themes_empty
    const val themesUnavailable = R.string.car_themes_unavailable
    const val unsupportedMessage = R.string.car_unsupported_message
    const val unsupportedTitle = R.string.car_unsupported_title
    /**
     * The waiting entries come as a description, a message and a title; the error and unsupported
     * entries each come as a message and a title.
     */
    const val waitingDescription = R.string.car_waiting_description
    const val waitingMessage = R.string.car_waiting_message
    const val waitingTitle = R.string.car_waiting_title
}
