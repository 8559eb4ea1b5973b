/*
 * Returns whatever AprsAudioModem.listDevices reports for the module's context.
 */
package app.aprs.audio

internal suspend fun AprsAudioModule.cwQueryCoroutine(): Any? {
  return AprsAudioModem.listDevices(getContext())
}
