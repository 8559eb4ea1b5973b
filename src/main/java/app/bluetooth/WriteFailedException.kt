package app.bluetooth

import expo.modules.kotlin.exception.CodedException

/** A write failed; [detail] says why. */
internal class WriteFailedException(detail: String) :
    CodedException("ERR_WRITE_FAILED", "Could not write: $detail", null)
