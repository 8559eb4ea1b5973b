/*
 * A no-argument function object whose every call returns String's KType.
 */
package app.bluetooth

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeToken3 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
