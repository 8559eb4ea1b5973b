package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

/**
 * The picture picker or the camera could not be opened, or what it returned could not be read.
 */
internal class PickerException(detail: String) :
  CodedException("ERR_PICKER", "Could not get a picture: $detail", null)
