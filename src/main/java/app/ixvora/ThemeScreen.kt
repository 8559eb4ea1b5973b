/*
 * Builds a list template of theme choices from the "theme" object inside AprsHost.settingsJson and
 * sends the chosen value back through AprsHost.sendOption. The screen registers itself in
 * AprsHost.themeScreen on create, so each new settings assignment invalidates it. On destroy it
 * clears that field only if the field still points to itself. Unparseable settings or a missing
 * theme object produce the default title and a single empty-list row.
 */
package app.ixvora

import android.util.Log

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import org.json.JSONObject

/**
 * Lists the theme options from the settings JSON. While it exists it is registered with
 * [AprsHost], so new settings refresh it.
 */
class ThemeScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {
    init {
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        AprsHost.themeScreen = this
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Identity check, so destroying an older instance does not clear a newer ThemeScreen that
        // registered later.
        if (AprsHost.themeScreen === this) AprsHost.themeScreen = null
    }

    fun refresh() = invalidate()

    override fun onGetTemplate(): Template {
        // runCatching turns malformed settings JSON into null instead of throwing.
        val theme = AprsHost.settingsJson?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.optJSONObject("theme")
        val header = Header.Builder()
            .setTitle(
                theme?.optString("title")?.takeIf { it.isNotBlank() }
                    ?: carContext.getString(StringResources.themeTitle),
            )
            .setStartHeaderAction(Action.BACK)
            .build()
        // If reading the items or building the template throws (a builder's RuntimeException, or
        // the checked JSONException of an item without "value" or "label"), a list with the same
        // header and one message row is shown in its place.
        return try {
            val list = ItemList.Builder()
            // Kept parallel to the rows by index, so a selected position maps straight to its
            // value.
            val values = mutableListOf<String>()
            theme?.optJSONArray("items")?.let { entries ->
                for (index in 0 until entries.length()) {
                    val item = entries.getJSONObject(index)
                    values += item.getString("value")
                    list.addItem(
                        Row.Builder()
                            .setTitle(item.getString("label"))
                            .build(),
                    )
                }
            }
            if (values.isEmpty()) {
                list.addItem(
                    Row.Builder()
                        .setTitle(carContext.getString(StringResources.themesEmpty))
                        .build(),
                )
            } else {
                // For example, items valued ["light","dark"] with theme value "dark" select index
                // 1; a value not among the items gives -1, so the first row is selected.
                val selected = theme?.optString("value")?.let(values::indexOf) ?: -1
                list.setSelectedIndex(if (selected >= 0) selected else 0)
                list.setOnSelectedListener { position ->
                    values.getOrNull(position)?.let { AprsHost.sendOption("theme", it) }
                }
            }
            ListTemplate.Builder().setHeader(header).setSingleList(list.build()).build()
        } catch (exception: Exception) {
            // The error is logged, and the fallback below reuses the already built header.
            Log.e("IxvoRa", "theme template rejected", exception)
            ListTemplate.Builder()
                .setHeader(header)
                .setSingleList(
                    ItemList.Builder()
                        .addItem(Row.Builder().setTitle(carContext.getString(StringResources.themesUnavailable)).build())
                        .build(),
                )
                .build()
        }
    }
}
