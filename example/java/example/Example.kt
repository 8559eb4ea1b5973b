// The example plays the host's part: Robolectric stands in for the phone, the stand-in Expo host
// for the JS runtime. It installs each module, sets it going with input made here and prints what
// comes back. Run: mvn -B -q -Pexample -DskipTests test
package example

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.car.app.HandshakeInfo
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import app.exitinfo.ExitInfoModule
import app.ixvora.AprsCarAppService
import app.ixvora.IxvoRaModule
import expo.modules.kotlin.host.ExpoHost
import location.LocationModule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ExpoHost(app) { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun run() {
        location()
        exitInfo()
        car()
    }

    private fun location() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.37; longitude = 8.54; time = 1_700_000_000_000 }
        )
        val module = host.install(LocationModule())
        println("AprsLocation.isPlayServicesAvailable -> ${module.call("isPlayServicesAvailable")}")
        println("AprsLocation.getLastKnownPosition -> ${module.call("getLastKnownPosition")}")
        module.destroy()
    }

    private fun exitInfo() {
        val module = host.install(ExitInfoModule())
        println("AprsExitInfo.isSupported -> ${module.call("isSupported")}")
        println("AprsExitInfo.setStateSummary -> ${module.call("setStateSummary", "example")}")
        println("AprsExitInfo.getExitReasons -> ${module.call("getExitReasons", 1000)}")
        println("AprsExitInfo.getMemory -> ${module.call("getMemory")}")
        module.destroy()
    }

    // app-testing's car context plays Android Auto: it starts a session from the app's service.
    private fun car() {
        val module = host.install(IxvoRaModule())
        shadowOf(Looper.getMainLooper()).idle()
        val car = TestCarContext.createCarContext(app)
        car.updateHandshakeInfo(HandshakeInfo("example", CarAppApiLevels.LEVEL_7))
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        val session = SessionController(AprsCarAppService().onCreateSession(), car, Intent())
            .moveToState(Lifecycle.State.RESUMED)
        module.call("setReady", true)
        module.call("setPlaces", """{"pinned":[{"id":"N0CALL","latitude":47.37,"longitude":8.54,"pinned":true}]}""")
        shadowOf(Looper.getMainLooper()).idle()
        val screen = car.getCarService(TestScreenManager::class.java).top
        val list = (screen.onGetTemplate() as MapWithContentTemplate).contentTemplate as ListTemplate
        println("IxvoRa car rows -> ${list.singleList!!.items.map { (it as Row).title }}")
        println("IxvoRa.sessionState -> ${module.call("sessionState")}; events ${host.events("onSessionChanged")}")
        session.moveToState(Lifecycle.State.DESTROYED)
        car.lifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        module.destroy()
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
