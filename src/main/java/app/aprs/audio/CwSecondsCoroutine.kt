/*
 * Estimates how long the CW request built from the options would take to send.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.CwSendOptions

internal suspend fun AprsAudioModule.cwSecondsCoroutine(options: CwSendOptions): Double {
  return try {
    cwSender.estimateDuration(cwRequest(options))
  } catch (e: IllegalArgumentException) {
    // Bad option values surface to callers as SendFailedException.
    throw SendFailedException(e.message ?: "bad speed")
  }
}
