/*
 * Gives the Kotlin KType for Boolean each time it is invoked, from one shared object.
 */
package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanParamTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<Boolean>() }
