/*
 * Coded exception with code ERR_PICTURE whose message is the given detail.
 */
package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

internal class PictureException(detail: String) : CodedException("ERR_PICTURE", detail, null)
