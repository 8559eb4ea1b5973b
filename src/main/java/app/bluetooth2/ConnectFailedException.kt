/*
 * Coded error ERR_CONNECT_FAILED whose message carries the given failure detail.
 */
package app.bluetooth2

import expo.modules.kotlin.exception.CodedException

class ConnectFailedException(detail: String) : CodedException(
    /* code = */ "ERR_CONNECT_FAILED",
    /* message = */ "Could not connect: $detail",
    /* cause = */ null,
)
