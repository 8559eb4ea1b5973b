package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

/**
 * Raised when a CW message cannot be sent.
 */
internal class SendFailedException(detail: String) :
  CodedException("ERR_SEND_FAILED", "Could not send CW: $detail", null)
