/*
 * Coded exception ERR_SAVE_FAILED whose message puts "Could not save" before the detail.
 */
package app.aprs.audio

import expo.modules.kotlin.exception.CodedException

internal class SaveException(detail: String) :
  CodedException("ERR_SAVE_FAILED", "Could not save: $detail", null)
