/*
 * Coded exception ERR_PLAYBACK_FAILED that prefixes the detail with a playback-failure message.
 */
package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

internal class PlaybackException(detail: String) :
  CodedException("ERR_PLAYBACK_FAILED", "Could not play the recording: $detail", null)
