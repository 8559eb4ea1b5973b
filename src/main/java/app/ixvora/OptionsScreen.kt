/*
 * Builds the car options list from the settings JSON string that it reads from AprsHost on every
 * render. The list has one toggle row per layer item, then an optional theme row that opens
 * ThemeScreen. Toggling reports 'layer:<key>' and the new state to AprsHost. The checked state
 * shown on each render comes only from the JSON. The screen registers itself in AprsHost while it
 * is created, so the host can reach refresh(). Any exception while building falls back to a
 * one-row error list.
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
import androidx.car.app.model.Toggle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject

/**
 * Options list: the layer toggles and the theme picker, rendered from the
 * settings JSON held by [AprsHost]. Toggle changes are only reported back;
 * no local state is kept.
 */
class OptionsScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * Registering as an observer is what makes onCreate and onDestroy below run, and with them the
     * AprsHost registration.
     */
    init {
        lifecycle.addObserver(this)
    }

    /**
     * Builder rejections (RuntimeExceptions) and bad layer items (the checked JSONException) fall
     * back to a single-row list that still has a back action, so the screen stays usable.
     */
    override fun onGetTemplate(): Template {
        return try {
            buildTemplate()
        } catch (error: Exception) {
            Log.e("IxvoRa", "options template rejected", error)
            ListTemplate.Builder()
                .setHeader(
                    Header.Builder()
                        .setTitle(carContext.getString(StringResources.options))
                        .setStartHeaderAction(Action.BACK)
                        .build(),
                )
                .setSingleList(
                    ItemList.Builder()
                        .addItem(Row.Builder().setTitle(carContext.getString(StringResources.templateError)).build())
                        .build(),
                )
                .build()
        }
    }

    private fun buildTemplate(): Template {
        val settingsJson = AprsHost.settingsJson
        // A missing settings string and an unparsable one both end up as null here, which yields
        // the single no-data row below.
        val settings = settingsJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        // optString gives an empty string for a missing title, so a missing or blank title falls
        // back to the localized options label.
        val header = Header.Builder()
            .setTitle(settings?.optString("title")?.takeUnless { it.isBlank() } ?: carContext.getString(StringResources.options))
            .setStartHeaderAction(Action.BACK)
            .build()
        val builder = ListTemplate.Builder().setHeader(header)
        if (settings == null) {
            val list = ItemList.Builder()
                .addItem(Row.Builder().setTitle(carContext.getString(StringResources.noData)).build())
                .build()
            return builder.setSingleList(list).build()
        }

        val layers = ItemList.Builder()
        val toggles = settings.optJSONObject("layers")?.optJSONArray("items")
        if (toggles != null) {
            for (index in 0 until toggles.length()) {
                // getJSONObject and getString throw JSONException for an entry that is not an
                // object or lacks its key or label; onGetTemplate then shows the error list
                // instead of skipping that item.
                val item = toggles.getJSONObject(index)
                val key = item.getString("key")
                val row = Row.Builder()
                    .setTitle(item.getString("label"))
                    .setToggle(
                        Toggle.Builder { on -> sendLayerToggle(key, on) }
                            .setChecked(item.optBoolean("on"))
                            .build(),
                    )
                    .build()
                layers.addItem(row)
            }
        }
        // Without a theme object no theme row is added, and if there are also no layer items the
        // list stays empty.
        settings.optJSONObject("theme")?.let { theme ->
            val selected = theme.optString("value")
            // The last item whose value matches the current one supplies the label.
            val selectedLabel = theme.optJSONArray("items")?.let { items ->
                (0 until items.length())
                    .map { items.getJSONObject(it) }
                    .lastOrNull { it.optString("value") == selected }
                    ?.optString("label")
            }
            val row = Row.Builder()
                .setTitle(theme.optString("title").ifBlank { carContext.getString(StringResources.options) })
                .setBrowsable(true)
                .setOnClickListener { screenManager.push(ThemeScreen(carContext)) }
            // If no item matches, or there is no items array, the row gets no second line.
            if (selectedLabel != null) {
                row.addText(selectedLabel)
            }
            layers.addItem(row.build())
        }
        return builder.setSingleList(layers.build()).build()
    }

    /**
     * Lets the holder of AprsHost.optionsScreen request a fresh template built from the current
     * settings JSON.
     */
    fun refresh() = invalidate()

    override fun onCreate(owner: LifecycleOwner) {
        AprsHost.optionsScreen = this
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // The host keeps one options reference; it is cleared only while it still points here, so
        // a newer instance registered since then is not dropped.
        if (AprsHost.optionsScreen === this) AprsHost.optionsScreen = null
    }

    private companion object {
        /**
         * Each layer toggle reaches AprsHost as the option name 'layer:' plus the item's key, so
         * key 'wx' becomes 'layer:wx'.
         */
        private fun sendLayerToggle(key: String, on: Boolean) {
            AprsHost.sendOption("layer:$key", on)
        }
    }
}
