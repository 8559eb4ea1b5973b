/*
 * Runs the car search keyboard. Every new text from the keyboard is stored, sent to
 * AprsHost.requestSearch and followed by a rebuild. For blank text the rebuild lists up to 12
 * pinned and nearby places. Otherwise it shows loading until AprsHost.searchResult carries the
 * same query, then up to 12 result rows. The screen registers itself in AprsHost while it is
 * created, so the host can reach refresh().
 */
package app.ixvora

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The vehicle keyboard screen. Each changed search text is sent on through
 * [AprsHost]; results arrive as [AprsHost.searchResult] and are shown once their
 * query matches the current text.
 */
class SearchScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {
    /**
     * The last text the keyboard reported; it seeds the rebuilt template's initial text and is
     * compared with the result's query.
     */
    private var searchText = ""

    init {
        lifecycle.addObserver(this)
    }

    override fun onGetTemplate(): Template {
        return try {
            buildTemplate()
        } catch (error: RuntimeException) {
            Log.e("IxvoRa", "search template rejected", error)
            MessageTemplate.Builder(carContext.getString(StringResources.templateError))
                .setTitle(carContext.getString(StringResources.appTitle))
                .setHeaderAction(Action.BACK)
                .build()
        }
    }

    private fun buildTemplate(): Template {
        val page = AprsHost.overlay
        val search = SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            // Submitting and typing take the same path, so submitting text that is already typed
            // changes nothing.
            override fun onSearchSubmitted(searchText: String) {
                updateSearchText(searchText)
            }

            override fun onSearchTextChanged(searchText: String) {
                updateSearchText(searchText)
            }
        })
            .setHeaderAction(Action.BACK)
            .setShowKeyboardByDefault(true)
            .setSearchHint(page?.searchHint ?: carContext.getString(StringResources.searchHint))
            .setInitialSearchText(searchText)
        if (searchText.isBlank()) {
            // Blank text lists pinned places before nearby ones from the current page; without a
            // page the list is empty.
            val recent = page?.let { it.pinned + it.nearby }.orEmpty()
            val rows = ItemList.Builder()
            recent.take(12).forEach { rows.addItem(PlaceRows.buildPlaceRow(carContext, it, page, navigable = false, from = "search")) }
            return search.setItemList(rows.build()).build()
        }
        val result = AprsHost.searchResult
        // A result for older text counts as pending. With 'ab' typed and a result for 'a' held,
        // loading shows until a result for 'ab' is stored and the screen is refreshed.
        if (result == null || result.query != searchText) {
            return search.setLoading(true).build()
        }
        val rows = ItemList.Builder()
        // The no-items message shows only when the result matches the current text and has no
        // items.
        if (result.items.isEmpty()) rows.setNoItemsMessage(page?.searchEmpty ?: carContext.getString(StringResources.searchEmpty))
        result.items.take(12).forEach { rows.addItem(PlaceRows.buildPlaceRow(carContext, it, page, navigable = false, from = "search")) }
        return search.setItemList(rows.build()).build()
    }

    private fun updateSearchText(searchText: String) {
        // Repeated identical text is ignored, so no duplicate request or rebuild is made.
        if (searchText == this.searchText) return
        // The new text is stored before the request and rebuild, so the rebuilt template compares
        // the result against it.
        this.searchText = searchText
        AprsHost.requestSearch(searchText)
        invalidate()
    }

    fun refresh() = invalidate()

    override fun onCreate(owner: LifecycleOwner) {
        AprsHost.searchScreen = this
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Clears the host reference only while it still points here, so a newer search screen
        // stays registered.
        if (AprsHost.searchScreen === this) AprsHost.searchScreen = null
    }
}
