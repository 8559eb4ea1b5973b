package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

/**
 * Raised when a transmission fails.
 */
internal class TransmitFailedException(detail: String) :
  CodedException("ERR_TRANSMIT_FAILED", "Could not transmit: $detail", null)
