/*
 * Supplies the Kotlin runtime type of SstvPictureOptions on each call.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvPictureOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SstvPictureOptionsType : () -> KType {
    override operator fun invoke(): KType = typeOf<SstvPictureOptions>()
}
