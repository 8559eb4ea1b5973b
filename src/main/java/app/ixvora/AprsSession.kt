package app.ixvora

import android.content.Intent
import android.content.res.Configuration

import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The car session. It starts on the map screen, or, when [IxvoRaScreen.isMinimized] says so,
 * on an [IxvoRaScreen] with the map screen pushed first.
 */
class AprsSession : Session(), DefaultLifecycleObserver {
    init {
        lifecycle.addObserver(this)
    }

    override fun onCreateScreen(intent: Intent): Screen {
        // Runs before any screen is built, so the registered JS callback learns the session state
        // and dark mode first.
        AprsHost.onSessionStarted(carContext.isDarkMode)
        val mapTemplateScreen = MapTemplateScreen(carContext)
        // In the minimized case the map screen is placed beneath IxvoRaScreen, as the class
        // comment states.
        return if (IxvoRaScreen.isMinimized(carContext)) {
            carContext.getCarService(ScreenManager::class.java).push(mapTemplateScreen)
            IxvoRaScreen(carContext)
        } else {
            mapTemplateScreen
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        AprsHost.onSessionEnded()
    }

    override fun onCarConfigurationChanged(newConfiguration: Configuration) {
        // Only the night bits of uiMode count; any value other than UI_MODE_NIGHT_YES is treated
        // as light.
        val nightMask = newConfiguration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        AprsHost.setDarkMode(nightMask == Configuration.UI_MODE_NIGHT_YES)
    }
}
