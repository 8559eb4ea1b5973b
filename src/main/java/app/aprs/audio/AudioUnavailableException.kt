package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

// Reported when listening for SSTV is not possible.
internal class AudioUnavailableException(detail: String) :
  CodedException("ERR_AUDIO_UNAVAILABLE", "Could not listen for SSTV: $detail", null)
