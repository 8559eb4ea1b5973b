package app.aprs.audio

internal suspend fun AprsAudioModule.cwStopCoroutine(): Boolean {
  // Sink is removed before the processor reset; the result is always true.
  audioCapture.removeSink("cw", audioModem)

  cwProcessor.p()

  return true
}
