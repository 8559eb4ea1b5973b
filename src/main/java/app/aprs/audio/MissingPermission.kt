package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

/**
 * Listening needs the RECORD_AUDIO permission, and the app does not hold it.
 */
internal class MissingPermission :
  CodedException("ERR_MISSING_PERMISSION", "The app does not have permission to record audio.", null)
