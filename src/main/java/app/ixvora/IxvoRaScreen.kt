/*
 * Shows a car screen that displays a waiting message until AprsHost reports its JS side ready,
 * then a map-with-content template titled from the host's status, with controls from CarActions.
 * The screen registers itself as AprsHost.compactScreen on create and clears that slot on destroy.
 * Both the back press and the close button clear the minimized flag kept in shared preferences,
 * then pop the screen. Any RuntimeException while building a template is logged and replaced with
 * a fallback message template, so onGetTemplate still returns a template.
 */
package app.ixvora

import android.content.Context
import android.util.Log

import androidx.activity.OnBackPressedCallback
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class IxvoRaScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {
  init {
    // Registered in init so that onCreate and onDestroy below receive this screen's lifecycle
    // events.
    lifecycle.addObserver(this)
    // The back press goes to leaveCompactScreen instead of the host's default handling.
    val backCallback =
        object : OnBackPressedCallback(true) {
          override fun handleOnBackPressed() = leaveCompactScreen()
        }
    // Passing the screen as lifecycle owner ties the callback to this screen's lifecycle: it is
    // removed when the screen is destroyed.
    carContext.onBackPressedDispatcher.addCallback(this, backCallback)
  }

  /**
   * invalidate makes the host call onGetTemplate again, which re-reads the current AprsHost state.
   */
  fun refresh() = invalidate()

  override fun onGetTemplate(): Template {
    val aprsHost = AprsHost
    if (!aprsHost.isJsReady) {
      // The map screen's waiting template is preferred; the local one is used when there is no map
      // screen or when that builder throws.
      return try {
        (aprsHost.mapScreen?.buildWaitingTemplate() ?: buildWaitingTemplate())
      } catch (error: RuntimeException) {
        Log.e("IxvoRa", "waiting template rejected", error)
        buildWaitingTemplate()
      }
    }
    return try {
      buildCompactTemplate()
    } catch (error: RuntimeException) {
      Log.e("IxvoRa", "compact template rejected", error)
      // Error fallback: a message with a back header action, so the user can still leave the
      // screen.
      MessageTemplate.Builder(carContext.getString(StringResources.templateError))
          .setTitle(carContext.getString(StringResources.defaultTitle))
          .setHeaderAction(Action.BACK)
          .build()
    }
  }

  override fun onCreate(owner: LifecycleOwner) {
    AprsHost.compactScreen = this
  }

  override fun onDestroy(owner: LifecycleOwner) {
    // The identity check leaves a newer screen's registration in place if another instance has
    // already replaced this one.
    if (AprsHost.compactScreen === this) AprsHost.compactScreen = null
  }

  private fun buildCompactTemplate(): Template {
    val aprsHost = AprsHost
    val title =
        (aprsHost.statusInfo["title"] as String?)?.ifBlank { null }
            ?: carContext.getString(StringResources.defaultTitle)

    val pane = Pane.Builder().addRow(Row.Builder().setTitle(title).build())
    val mapWithContent =
        MapWithContentTemplate.Builder().setContentTemplate(
            PaneTemplate.Builder(pane.build()).build())

    return mapWithContent
        .setMapController(CarActions.buildMapController(carContext, aprsHost.bridge))
        .setActionStrip(
            CarActions.buildActionStrip(
                carContext,
                onSearch = { screenManager.push(SearchScreen(carContext)) },
                onBeacon = { AprsHost.mapScreen?.askForBeacon() },
                onClose = { leaveCompactScreen() },
                onHistory = { screenManager.push(OptionsScreen(carContext)) },
            ))
        .build()
  }

  private fun buildWaitingTemplate(): Template {
    val title = carContext.getString(StringResources.waitingTitle)
    val description = carContext.getString(StringResources.waitingDescription)
    return MessageTemplate.Builder(description).setTitle(title).setHeaderAction(Action.APP_ICON).build()
  }

  // Back press and the close action: clears the stored minimized flag, then
  // hands over to the screen manager.
  private fun leaveCompactScreen() {
    setMinimized(carContext, false)
    screenManager.pop()
  }

  companion object {
    /**
     * Written with apply, so the write is asynchronous; isMinimized reads the same file and key
     * and returns false if the flag was never written.
     */
    fun setMinimized(context: Context, minimized: Boolean) {
      context.getSharedPreferences("aprs-car", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("minimized", minimized)
          .apply()
    }

    fun isMinimized(context: Context): Boolean =
        context.getSharedPreferences("aprs-car", Context.MODE_PRIVATE).getBoolean("minimized", false)
  }
}
