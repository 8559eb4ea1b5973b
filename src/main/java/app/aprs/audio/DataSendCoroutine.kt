/*
 * Sends base64 data through the running audio modem and returns the number of decoded bytes.
 */
package app.aprs.audio

import android.util.Base64

internal suspend fun AprsAudioModule.dataSendCoroutine(data: String): Int {
  // The check comes before decoding, so no decoding happens while stopped.
  if (!audioModem.isRunning) {
    throw NotRunningException()
  }

  val decoded = Base64.decode(data, Base64.NO_WRAP)
  try {
    // The modem sends at the module's sampleRate.
    audioModem.transmit(decoded, sampleRate)
  } catch (e: IllegalStateException) {
    throw TransmitFailedException(e.message ?: "could not transmit")
  }
  return decoded.size
}
