package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

/**
 * The call needs the audio modem, and it is not running.
 */
internal class NotRunningException :
  CodedException("ERR_NOT_RUNNING", "The audio modem is not running.", null)
