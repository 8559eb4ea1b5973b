/*
 * Returns the reified KType of Boolean from a singleton, built anew on every invoke.
 */
package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanReturnTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<Boolean>() }
