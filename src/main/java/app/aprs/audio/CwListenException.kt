/*
 * Error with code ERR_AUDIO_UNAVAILABLE, prefixing the given detail, for when CW listening fails.
 */
package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

internal class CwListenException(detail: String) :
    CodedException("ERR_AUDIO_UNAVAILABLE", "Could not listen for CW: $detail", null)
