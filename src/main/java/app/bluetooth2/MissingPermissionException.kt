package app.bluetooth2

import expo.modules.kotlin.exception.CodedException

/**
 * Without the Bluetooth connect permission no paired device can be listed or reached.
 */
class MissingPermissionException : CodedException(
    /* code = */ "ERR_BLUETOOTH_PERMISSION",
    /* message = */ "The app does not have permission to connect to Bluetooth devices.",
    /* cause = */ null,
)
