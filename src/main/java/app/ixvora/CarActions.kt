/*
 * Builds the two action strips that the car screens attach to their map templates: a row of app
 * buttons, and a map-control strip with pan, zoom and follow buttons. Every button's icon comes
 * from IconCache.createIcon. Each click either runs a callback supplied by the caller or calls the
 * given map surface. The follow button's icon reflects the surface's follow mode at the moment the
 * controller is built.
 */
package app.ixvora

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.navigation.model.MapController

object CarActions {
  /**
   * Buttons are added in a fixed order: search, beacon, close, history. Each optional callback
   * left null drops its button, and beacon is always added, so the strip holds one to four
   * actions.
   */
  fun buildActionStrip(
      carContext: CarContext,
      onSearch: (() -> Unit)? = null,
      onBeacon: () -> Unit,
      onClose: (() -> Unit)? = null,
      onHistory: (() -> Unit)? = null,
  ): ActionStrip {
    // Local helper that captures carContext, so each call supplies only the builder, icon and
    // handler.
    fun addAction(
        builder: ActionStrip.Builder,
        icon: Int,
        onClick: () -> Unit,
    ) {
      builder.addAction(
          Action.Builder()
              .setIcon(IconCache.createIcon(carContext, icon))
              .setOnClickListener { onClick() }
              .build())
    }
    val builder = ActionStrip.Builder()
    onSearch?.let { addAction(builder, IconResources.search, it) }
    addAction(builder, IconResources.beacon, onBeacon)
    onClose?.let { addAction(builder, IconResources.close, it) }
    onHistory?.let { addAction(builder, IconResources.history, it) }
    return builder.build()
  }

  /**
   * With a null mapScreen the zoom and follow clicks do nothing, and the follow mode falls back to
   * OFF, so the recenter icon is shown.
   */
  fun buildMapController(
      carContext: CarContext,
      mapScreen: CarMapSurface?,
  ): MapController =
      MapController.Builder()
          .setMapActionStrip(
              ActionStrip.Builder()
                  .addAction(Action.PAN)
                  .addAction(
                      Action.Builder()
                          .setIcon(IconCache.createIcon(carContext, IconResources.zoomIn))
                          .setOnClickListener { mapScreen?.setZoom(1.0) }
                          .build())
                  .addAction(
                      Action.Builder()
                          .setIcon(IconCache.createIcon(carContext, IconResources.zoomOut))
                          .setOnClickListener { mapScreen?.setZoom(-1.0) }
                          .build())
                  .addAction(
                      Action.Builder()
                          .setIcon(
                              when (mapScreen?.followMode ?: CarMapSurface.FollowMode.OFF) {
                                // FOLLOWING shows the follow icon tinted blue, CENTRED shows it
                                // untinted, and OFF shows the recenter icon. toggleFollowMode does
                                // not change this icon until a new controller is built.
                                CarMapSurface.FollowMode.FOLLOWING ->
                                    IconCache.createIcon(carContext, IconResources.follow, CarColor.BLUE)
                                CarMapSurface.FollowMode.CENTRED ->
                                    IconCache.createIcon(carContext, IconResources.follow)
                                CarMapSurface.FollowMode.OFF ->
                                    IconCache.createIcon(carContext, IconResources.recenter)
                              })
                          .setOnClickListener { mapScreen?.toggleFollowMode() }
                          .build())
                  .build())
          // Pan mode changes need no handling.
          .setPanModeListener { _ -> }
          .build()
}
