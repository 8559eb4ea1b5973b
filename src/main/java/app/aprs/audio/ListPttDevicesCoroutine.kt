/*
 * Returns the device list Cm108Ptt.listDevices reports for the module's context.
 */
package app.aprs.audio

internal suspend fun AprsAudioModule.listPttDevicesCoroutine() = Cm108Ptt.listDevices(getContext())
