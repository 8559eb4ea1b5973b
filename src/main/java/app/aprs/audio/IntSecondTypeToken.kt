/*
 * Returns the reified KType of Int from a singleton, built anew on every invoke.
 */
package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntSecondTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<Int>() }
