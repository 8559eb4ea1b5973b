package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the Kotlin runtime type of String on every call.
 */
object StringTypeSupplierFour : () -> KType {
    override operator fun invoke(): KType = typeOf<String>()
}
