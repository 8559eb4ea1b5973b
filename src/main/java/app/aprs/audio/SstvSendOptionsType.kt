/*
 * Supplies the Kotlin runtime type of SstvSendOptions on each call.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvSendOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SstvSendOptionsType : () -> KType {
    override operator fun invoke(): KType = typeOf<SstvSendOptions>()
}
