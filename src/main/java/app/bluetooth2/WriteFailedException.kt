/*
 * Coded error ERR_WRITE_FAILED whose message carries the given failure detail.
 */
package app.bluetooth2

import expo.modules.kotlin.exception.CodedException

class WriteFailedException(detail: String) : CodedException(
    /* code = */ "ERR_WRITE_FAILED",
    /* message = */ "Could not write: $detail",
    /* cause = */ null,
)
