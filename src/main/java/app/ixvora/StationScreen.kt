/*
 * Shows station details from the status JSON string that it reads from AprsHost on every render.
 * They appear as a pane over the map, with the map controller and action strip from CarActions.
 * The status supplies the title, up to four titled rows, a symbol icon for the first row, and
 * optional coordinates for a primary navigate action. That action goes through
 * PlaceRows.navigateTo tagged 'card'. The screen registers as AprsHost.detailScreen while it is
 * created, and any exception while building, JSON errors included, falls back to a message
 * template.
 */
package app.ixvora

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject

/**
 * Station detail as a pane over the map: up to four rows from the status
 * JSON, the station symbol on the first row, and a navigate action when the
 * status carries coordinates.
 */
class StationScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    init {
        lifecycle.addObserver(this)
    }

    override fun onGetTemplate(): Template {
        return try {
            buildTemplate()
        } catch (error: Exception) {
            Log.e("IxvoRa", "station template rejected", error)
            MessageTemplate.Builder(carContext.getString(StringResources.templateError))
                .setTitle(carContext.getString(StringResources.appTitle))
                .setHeaderAction(Action.BACK)
                .build()
        }
    }

    private fun buildTemplate(): Template {
        val statusJson = AprsHost.statusJson
        // A missing or unparsable status leaves status null, which gives the default title, the
        // no-data row and no navigate action.
        val status = statusJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        val header = Header.Builder()
            .setTitle(status?.optString("title")?.takeUnless { it.isBlank() } ?: carContext.getString(StringResources.appTitle))
            .setStartHeaderAction(Action.BACK)
            .build()
        val pane = Pane.Builder()
        val statusRows = status?.optJSONArray("rows")
        // The icon is built only for a nonblank symbol icon name; a blank overlay is passed as
        // null.
        val icon = status?.optJSONObject("symbol")?.let { symbol ->
            symbol.optString("icon").takeUnless { it.isBlank() }?.let { name ->
                AprsHost.bridge?.buildCarIcon(
                    name,
                    symbol.optString("overlay").takeUnless { it.isBlank() },
                )
            }
        }
        var rows = 0
        if (statusRows != null) {
            for (index in 0 until statusRows.length()) {
                // Only rows that are actually added count toward the limit of four.
                if (rows == 4) break
                val item = statusRows.getJSONObject(index)
                // Rows without a title are skipped, so with rows [{title:''}, {title:'A'}] the 'A'
                // row becomes the first shown and carries the icon.
                val title = item.optString("title").takeUnless { it.isBlank() } ?: continue
                val row = Row.Builder().setTitle(title)
                item.optString("text").takeUnless { it.isBlank() }?.let { row.addText(it) }
                // The symbol goes on the first shown row only, as a large image.
                if (rows == 0 && icon != null) {
                    row.setImage(icon, Row.IMAGE_TYPE_LARGE)
                }
                pane.addRow(row.build())
                rows++
            }
        }
        // When no row was added, a single no-data row stands in.
        if (rows == 0) pane.addRow(Row.Builder().setTitle(carContext.getString(StringResources.noData)).build())
        if (status != null && status.has("latitude") && status.has("longitude")) {
            // Both keys must be present; getDouble throws JSONException for a non-numeric value,
            // and onGetTemplate turns that into the error message.
            val latitude = status.getDouble("latitude")
            val longitude = status.getDouble("longitude")
            pane.addAction(
                Action.Builder()
                    .setTitle(status.optString("navigate").takeUnless { it.isBlank() } ?: carContext.getString(StringResources.navigate))
                    .setIcon(IconCache.createIcon(carContext, IconResources.navigate))
                    .setFlags(Action.FLAG_PRIMARY)
                    .setOnClickListener { PlaceRows.navigateTo(carContext, latitude, longitude, "card") }
                    .build(),
            )
        }
        return MapWithContentTemplate.Builder()
            .setContentTemplate(
                PaneTemplate.Builder(pane.build())
                    .setHeader(header)
                    .build(),
            )
            .setMapController(CarActions.buildMapController(carContext, AprsHost.bridge))
            .setActionStrip(CarActions.buildActionStrip(carContext, onBeacon = { askForBeacon() }))
            .build()
    }

    private fun askForBeacon() {
        // Beacon requests are forwarded to the registered map screen and are dropped when none is
        // registered.
        AprsHost.mapScreen?.askForBeacon()
    }

    /**
     * Lets the host rebuild the pane from the current status JSON.
     */
    fun refresh() = invalidate()

    override fun onCreate(owner: LifecycleOwner) {
        AprsHost.detailScreen = this
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Clears the host reference only while it still points here, so a newer detail screen
        // stays registered.
        if (AprsHost.detailScreen === this) AprsHost.detailScreen = null
    }
}
