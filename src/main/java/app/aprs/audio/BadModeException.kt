package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

/**
 * The SSTV mode asked for is not in the mode table, or the table cannot be read.
 */
internal class BadModeException(detail: String) :
  CodedException("ERR_SSTV_MODE", "No usable SSTV mode: $detail", null)
