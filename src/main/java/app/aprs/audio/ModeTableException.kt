package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

// Raised when the mode table cannot be interpreted.
internal class ModeTableException(detail: String) :
  CodedException("ERR_SSTV_MODES", "The SSTV mode tables could not be read: $detail", null)
