/*
 * Defines the coded error ERR_START_FAILED, whose message prefixes the given detail.
 */
package expo.modules.aprsbackgroundlink

import expo.modules.kotlin.exception.CodedException

internal class StartFailedException(
    detail: String,
) : CodedException("ERR_START_FAILED", "Could not start the background link: $detail", null)
