package app.bluetooth2

import expo.modules.kotlin.exception.CodedException

/**
 * The phone has no Bluetooth adapter.
 */
class BluetoothUnavailableException : CodedException(
    /* code = */ "ERR_NO_BLUETOOTH",
    /* message = */ "This device has no Bluetooth adapter.",
    /* cause = */ null,
)
