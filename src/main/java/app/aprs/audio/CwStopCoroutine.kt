/*
 * Removes the "cw" input sink, stops the CW processor, then reports true.
 */
package app.aprs.audio

internal suspend fun AprsAudioModule.cwStopCoroutine(): Boolean {
  inputRouter.removeSink("cw", audioModem)

  cwProcessor.stop()

  return true
}
