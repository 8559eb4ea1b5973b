/*
 * Coded exception ERR_SEND_FAILED for a failed picture send, with the detail appended.
 */
package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

internal class SendException(detail: String) :
  CodedException("ERR_SEND_FAILED", "Could not send the picture: $detail", null)
