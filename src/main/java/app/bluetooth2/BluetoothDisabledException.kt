package app.bluetooth2

import expo.modules.kotlin.exception.CodedException

/**
 * The adapter is there but switched off.
 */
class BluetoothDisabledException : CodedException(
    /* code = */ "ERR_BLUETOOTH_OFF",
    /* message = */ "Bluetooth is switched off.",
    /* cause = */ null,
)
