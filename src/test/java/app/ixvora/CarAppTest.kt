/*
 * Runs the Android Auto session in Robolectric, with the IxvoRa module called as JS would call it.
 * Every step drains the main looper, so posted updates land before the checks. start() sets the
 * host API level, resumes the car context and the session, and returns the top screen; ready()
 * then marks JS ready and loads one page of places. Tests click through action and row delegates,
 * then check templates, the screen stack, car intents, toasts and the events sent back to JS.
 */
package app.ixvora

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.car.app.CarContext
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import testing.robolectricHost

/** The car app as JS and Android Auto drive it: the IxvoRa module through the stand-in host, the session through app-testing. */
@RunWith(RobolectricTestRunner::class)
class CarAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = robolectricHost()
    private val module = host.install(IxvoRaModule())
    private val car = TestCarContext.createCarContext(app)
    private val screens get() = car.getCarService(TestScreenManager::class.java)
    /**
     * A callback that ignores completion, passed with each simulated click, search or selection.
     */
    private val done = object : OnDoneCallback {}
    /**
     * Set by start() and used by end() to destroy the session; it stays null in tests that build
     * screens directly.
     */
    private var session: SessionController? = null

    /**
     * Module calls and clicks post their work, and idling the main looper runs it before the test
     * looks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun js(name: String, vararg args: Any?) { module.call(name, *args); idle() }
    // The car context's lifecycle (which the screen manager follows) is moved as the host would;
    // SessionController moves the session's own.
    private fun start(level: Int = CarAppApiLevels.LEVEL_7): Screen {
        idle()
        // The handshake sets the host's API level before the session is created; below level 7 the
        // session shows only the unsupported message.
        car.updateHandshakeInfo(HandshakeInfo("host", level))
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        session = SessionController(AprsSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        idle()
        // The screen the session put on top: the map screen, unless the compact screen was stored
        // as minimized.
        return screens.top
    }
    /**
     * PAGE has N0CALL pinned and K1ABC nearby, so row 0 is N0CALL.
     */
    private fun ready(): Screen = start().also { js("setReady", true); js("setPlaces", PAGE) }
    private fun map(screen: Screen) = screen.onGetTemplate() as MapWithContentTemplate
    private fun rows(screen: Screen) = (map(screen).contentTemplate as ListTemplate).singleList!!.items.map { it as Row }
    /**
     * Clicks with the no-op callback, then runs whatever the click posted.
     */
    private fun Action.click() { onClickDelegate!!.sendClick(done); idle() }
    private fun string(id: Int) = app.getString(id)

    @After
    fun end() {
        session?.let {
            it.moveToState(Lifecycle.State.DESTROYED)
            car.lifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        }
        module.destroy()
        idle()
        // These maps live on AprsHost itself, not on a test instance, so without clearing them a
        // later test would find this test's images and sources.
        AprsHost.styleImages.clear()
        AprsHost.geoJsonSources.clear()
    }

    @Test
    fun sessionWaitsForJsThenListsThePlacesPage() {
        val screen = start()
        // Starting the session alone reports it active, before JS is ready.
        assertEquals(listOf(mapOf("active" to true, "darkMode" to false)), host.events("onSessionChanged"))
        val waiting = screen.onGetTemplate() as MessageTemplate
        assertEquals(string(StringResources.waitingTitle), waiting.title.toString())
        assertEquals(string(StringResources.waitingMessage), waiting.message.toString())
        js("setReady", true)
        // The item whose latitude is not a number is left out.
        js("setPlaces", """{"pinned":[$N0CALL],"nearby":[$K1ABC,{"id":"BAD","latitude":"north","longitude":8}]}""")
        // Pinned places come first, marked with a star.
        assertEquals(listOf("★ N0CALL", "K1ABC"), rows(screen).map { it.title.toString() })
        // sessionState returns the same map as the last onSessionChanged event.
        assertEquals(mapOf("active" to true, "darkMode" to false), module.call("sessionState"))
    }

    @Test
    fun hostsBelowApiLevel7GetTheUnsupportedMessage() {
        val template = start(CarAppApiLevels.LEVEL_6).onGetTemplate() as MessageTemplate
        assertEquals(string(StringResources.unsupportedTitle), template.title.toString())
    }

    @Test
    fun rowTapReportsTheStationAndNavigateHandsTheCarAGeoIntent() {
        val row = rows(ready())[0]
        row.onClickDelegate!!.sendClick(done)
        idle()
        assertEquals(listOf(mapOf("callsign" to "N0CALL", "kind" to "station")), host.events("onStationRequested"))
        row.actions.single().click()
        // Navigation goes to the car host as a geo intent, with latitude 47 and longitude 8
        // written to six decimals.
        val intent = car.startCarAppIntents.single()
        assertEquals(CarContext.ACTION_NAVIGATE, intent.action)
        assertEquals("geo:47.000000,8.000000", intent.dataString)
        // from tells JS which surface asked: list here, and card from the station detail.
        assertEquals(listOf(mapOf("from" to "list", "ok" to true)), host.events("onNavigated"))
    }

    @Test
    fun showStationPushesTheDetailAndABadRowFallsBackToAMessage() {
        val list = ready()
        js("showStation", """{"title":"N0CALL","rows":[{"title":"Speed","text":"40 km/h"}],"latitude":47,"longitude":8}""")
        val detail = screens.top
        // showStation pushes a StationScreen whose pane holds the title, one row per entry and a
        // navigate action.
        assertTrue(detail is StationScreen)
        val pane = map(detail).contentTemplate as PaneTemplate
        assertEquals("N0CALL", pane.header!!.title.toString())
        assertEquals("Speed", pane.pane.rows.single().title.toString())
        pane.pane.actions.single().click()
        assertEquals(listOf(mapOf("from" to "card", "ok" to true)), host.events("onNavigated"))
        // A second station refreshes the open detail instead of pushing another.
        js("showStation", """{"title":"K1ABC","rows":[1]}""")
        assertEquals(listOf(list, detail), screens.screensPushed.filter { it is MapTemplateScreen || it is StationScreen })
        // Its rows entry 1 is not an object, so the detail shows the template error message
        // instead of failing.
        assertEquals(string(StringResources.templateError), (detail.onGetTemplate() as MessageTemplate).message.toString())
    }

    @Test
    fun typedSearchIsAskedOfJsAndItsResultsListed() {
        map(ready()).actionStrip!!.actions[0].click()
        val search = screens.top as SearchScreen
        (search.onGetTemplate() as SearchTemplate).searchCallbackDelegate.sendSearchTextChanged("K1", done)
        idle()
        // Each typed query goes to JS as onSearchRequested.
        assertEquals(listOf(mapOf("query" to "K1")), host.events("onSearchRequested"))
        js("setSearchResults", """{"query":"K","items":[$K1ABC]}""")
        // Results for K answer an older query than K1, so they are ignored and the template keeps
        // loading.
        assertTrue((search.onGetTemplate() as SearchTemplate).isLoading)
        js("setSearchResults", """{"query":"K1","items":[$K1ABC]}""")
        val rows = (search.onGetTemplate() as SearchTemplate).itemList!!.items.map { (it as Row).title.toString() }
        assertEquals(listOf("K1ABC"), rows)
    }

    @Test
    fun optionTogglesAndThemeChoiceGoBackToJs() {
        (map(ready()).contentTemplate as ListTemplate).header!!.endHeaderActions[1].click()
        js("setOptions", OPTIONS)
        // End header action 1 opened the options screen, whose rows come from setOptions: the
        // Weather layer toggle, then the theme row.
        val options = (screens.top.onGetTemplate() as ListTemplate).singleList!!.items.map { it as Row }
        // Turning the layer off is reported under key "layer:" plus the layer's key, wx.
        options[0].toggle!!.onCheckedChangeDelegate.sendCheckedChange(false, done)
        options[1].onClickDelegate!!.sendClick(done)
        idle()
        val themes = (screens.top as ThemeScreen).onGetTemplate() as ListTemplate
        // The current value dark is the second theme item, so index 1 is selected.
        assertEquals(1, themes.singleList!!.selectedIndex)
        themes.singleList!!.onSelectedDelegate!!.sendSelected(0, done)
        idle()
        assertEquals(
            listOf(mapOf("key" to "layer:wx", "value" to false), mapOf("key" to "theme", "value" to "light")),
            host.events("onOptionChanged"),
        )
    }

    @Test
    fun optionItemsWithoutTheirKeysFallBackInsteadOfThrowing() {
        (map(ready()).contentTemplate as ListTemplate).header!!.endHeaderActions[1].click()
        // Neither item carries its key or value, so no usable option can be built from it.
        js("setOptions", """{"layers":{"items":[{"label":"Weather"}]},"theme":{"items":[{"label":"Dark"}]}}""")
        val options = (screens.top.onGetTemplate() as ListTemplate).singleList!!.items.single() as Row
        assertEquals(string(StringResources.templateError), options.title.toString())
        // A ThemeScreen opened over theme items that lack values shows the themes-unavailable row.
        val theme = ScreenController(ThemeScreen(car)).moveToState(Lifecycle.State.RESUMED).screen
        val themes = (theme.onGetTemplate() as ListTemplate).singleList!!.items.single() as Row
        assertEquals(string(StringResources.themesUnavailable), themes.title.toString())
    }

    @Test
    fun compactScreenShowsThePlaceTitleStaysThroughRefreshesAndCloses() {
        (map(ready()).contentTemplate as ListTemplate).header!!.endHeaderActions[0].click()
        // End header action 0 put the compact screen on top and stored the minimized flag against
        // the app context.
        val compact = screens.top as IxvoRaScreen
        assertTrue(IxvoRaScreen.isMinimized(app))
        js("setStatus", mapOf("title" to "N0CALL", "line" to "12 km"))
        val pane = (compact.onGetTemplate() as MapWithContentTemplate).contentTemplate as PaneTemplate
        // The title from setStatus becomes the pane's only row.
        assertEquals("N0CALL", pane.pane.rows.single().title.toString())
        // A JS readiness change refreshes the screens; the compact screen stays.
        js("setReady", false)
        js("setReady", true)
        // Readiness changes rebuild the templates but must not pop the compact screen.
        assertEquals(compact, screens.top)
        (compact.onGetTemplate() as MapWithContentTemplate).actionStrip!!.actions[2].click()
        // Action strip action 2 goes back to the map screen and clears the flag.
        assertTrue(screens.top is MapTemplateScreen)
        assertFalse(IxvoRaScreen.isMinimized(app))
    }

    @Test
    fun minimizedSessionStartsOnTheCompactScreenOverTheMap() {
        IxvoRaScreen.setMinimized(app, true)
        assertTrue(start() is IxvoRaScreen)
        // The map screen is pushed first, below the compact screen.
        assertTrue(screens.screensPushed[0] is MapTemplateScreen)
    }

    @Test
    fun compactScreenWithoutTheMapScreenWaitsWithItsOwnMessage() {
        car.updateHandshakeInfo(HandshakeInfo("host", CarAppApiLevels.LEVEL_7))
        // Built directly, with no map screen beneath it, the compact screen shows
        // waitingDescription instead of the map screen's waitingMessage.
        val compact = ScreenController(IxvoRaScreen(car)).moveToState(Lifecycle.State.RESUMED).screen
        val waiting = compact.onGetTemplate() as MessageTemplate
        assertEquals(string(StringResources.waitingTitle), waiting.title.toString())
        assertEquals(string(StringResources.waitingDescription), waiting.message.toString())
    }

    @Test
    fun beaconIsAskedOfJsAndItsResultOrSilenceShownAsToast() {
        val beacon = map(ready()).actionStrip!!.actions[1]
        beacon.click()
        // The first request gets an answer from JS, which is shown as the toast text.
        js("reportBeaconResult", "Beacon sent")
        beacon.click()
        // The second request gets no answer. After 21 seconds of looper time, the no-response
        // toast has appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(2, host.events("onBeaconRequested").size)
        val toasts = car.getCarService(TestAppManager::class.java).toastsShown.map { it.toString() }
        assertEquals(listOf("Beacon sent", string(StringResources.noResponse)), toasts)
    }

    @Test
    fun mapSurfaceDrawsWithMapLibreAndAScrollStopsFollowing() {
        val screen = ready()
        js("setStyle", STYLE)
        js("setOwnPosition", 47.0, 8.0)
        val surface = car.getCarService(TestAppManager::class.java).surfaceCallback as CarMapSurface
        // This is an 800×480 surface at density 160. The map follows the own position (longitude
        // 8, latitude 47), so the centre (400, 240) lies on the marker at [8, 47].
        surface.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), 800, 480, 160))
        idle()
        surface.onClick(400f, 240f)
        // New source data reaches the loaded style: the same tap now finds K1ABC.
        js("setSourceData", "markers", """{"type":"Feature","geometry":{"type":"Point","coordinates":[8,47]},"properties":{"label":"K1ABC"}}""")
        surface.onClick(400f, 240f)
        // Both taps report the label of the feature they hit as a station callsign.
        assertEquals(listOf("N0CALL", "K1ABC"), host.events("onStationRequested").map { it!!["callsign"] })
        // The symbol image named by JS gives the row its icon; a cleared position drops the distance.
        js("setImages", mapOf("digi" to "ic_car_beacon"))
        js("clearOwnPosition")
        // N0CALL's symbol icon digi now maps to an image, and its texts hold only its own text.
        val row = rows(screen)[0]
        assertNotNull(row.image)
        assertEquals("Digi", row.texts.single().toString())
        assertEquals(CarMapSurface.FollowMode.FOLLOWING, surface.followMode)
        // Any scroll switches following off.
        surface.onScroll(30f, 0f)
        assertEquals(CarMapSurface.FollowMode.OFF, surface.followMode)
    }

    @Test
    fun holdTimersKeepsAHeadlessTaskUntilReleased() {
        val tasks = HeadlessJsTaskContext.getInstance(host.reactContext)
        js("holdTimers", true)
        js("holdTimers", true)
        // Two holds start only one headless task.
        assertEquals(listOf("IxvoRaTimers"), tasks.activeTasks.values.map { it.taskKey })
        js("holdTimers", false)
        // One release ends it, so holds are not counted.
        assertTrue(tasks.activeTasks.isEmpty())
    }

    private companion object {
        const val K1ABC = """{"id":"K1ABC","latitude":47.1,"longitude":8.1}"""
        const val N0CALL = """{"id":"N0CALL","latitude":47,"longitude":8,"text":"Digi","pinned":true,"symbol":{"icon":"digi"}}"""
        const val PAGE = """{"title":"Near","pinned":[$N0CALL],"nearby":[$K1ABC]}"""
        /**
         * One layer option, switched on, and a theme whose current value is dark.
         */
        const val OPTIONS = """{"layers":{"items":[{"key":"wx","label":"Weather","on":true}]},
            "theme":{"title":"Theme","value":"dark","items":[{"value":"light","label":"Light"},{"value":"dark","label":"Dark"}]}}"""
        /**
         * GeoJSON coordinates are longitude then latitude, so [8,47] is the same point as N0CALL
         * at latitude 47, longitude 8.
         */
        const val STYLE = """{"sources":{"markers":{"type":"geojson","data":{"type":"FeatureCollection","features":[
            {"type":"Feature","geometry":{"type":"Point","coordinates":[8,47]},"properties":{"label":"N0CALL"}}]}}},
            "layers":[{"id":"markers-station-icons","source":"markers"}]}"""
    }
}
