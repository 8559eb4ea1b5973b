package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the Kotlin runtime type of String on each call.
 */
object StringTypeSupplier : () -> KType {
    override operator fun invoke(): KType = typeOf<String>()
}
