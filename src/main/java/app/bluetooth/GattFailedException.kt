package app.bluetooth

import expo.modules.kotlin.exception.CodedException

/** A Bluetooth operation, named by [what], failed with [status]. */
internal class GattFailedException(what: String, val status: Int) :
    CodedException("ERR_GATT_FAILED", "Bluetooth $what failed (status $status).", null)
