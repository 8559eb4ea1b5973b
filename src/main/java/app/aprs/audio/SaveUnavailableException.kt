package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

/**
 * Saving into the phone's shared folders needs Android 10 or later.
 */
internal class SaveUnavailableException :
  CodedException("ERR_SAVE_UNAVAILABLE", "Saving to the phone's folders needs Android 10.", null)
