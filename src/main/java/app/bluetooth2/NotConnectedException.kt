package app.bluetooth2

import expo.modules.kotlin.exception.CodedException

/**
 * The call needs an open link and there is none; the USB serial module uses it too.
 */
class NotConnectedException : CodedException(
    /* code = */ "ERR_NOT_CONNECTED",
    /* message = */ "No device is connected.",
    /* cause = */ null,
)
