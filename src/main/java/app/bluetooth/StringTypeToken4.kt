/*
 * Returns String's KType from typeOf on each call, as a function.
 */
package app.bluetooth

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeToken4 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
