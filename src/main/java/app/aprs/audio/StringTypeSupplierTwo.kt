package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the Kotlin runtime type of String on every call.
 */
object StringTypeSupplierTwo : () -> KType {
    override operator fun invoke(): KType = typeOf<String>()
}
