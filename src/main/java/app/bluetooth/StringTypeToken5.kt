/*
 * A function object that returns the reflected KType of non-null String.
 */
package app.bluetooth

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeToken5 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
