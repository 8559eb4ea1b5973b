/*
 * Gives the reflected Kotlin type of CwSendOptions each time it is invoked.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.CwSendOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object CwSendOptionsTypeProvider : () -> KType {
  override operator fun invoke(): KType = typeOf<CwSendOptions>()
}
