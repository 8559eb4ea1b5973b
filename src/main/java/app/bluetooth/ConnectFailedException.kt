package app.bluetooth

import expo.modules.kotlin.exception.CodedException

/** A connection attempt failed; [detail] says why. */
internal class ConnectFailedException(detail: String) :
    CodedException("ERR_CONNECT_FAILED", "Could not connect: $detail", null)
