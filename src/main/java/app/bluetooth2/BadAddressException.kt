/*
 * Coded error ERR_BAD_ADDRESS whose message quotes the text that was rejected.
 */
package app.bluetooth2

import expo.modules.kotlin.exception.CodedException

class BadAddressException(address: String) : CodedException(
    /* code = */ "ERR_BAD_ADDRESS",
    /* message = */ "\"$address\" is not a Bluetooth address.",
    /* cause = */ null,
)
