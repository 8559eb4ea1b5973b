/*
 * Returns the reflected KType of non-null String each time it is called.
 */
package app.bluetooth

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeToken : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
