/*
 * Gives the reflected Kotlin type of Cm108PermissionOptions each time it is invoked.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.Cm108PermissionOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object Cm108PermissionOptionsTypeProvider : () -> KType {
  override operator fun invoke(): KType = typeOf<Cm108PermissionOptions>()
}
