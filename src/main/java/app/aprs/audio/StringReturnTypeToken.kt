/*
 * Yields the KType of String each time this singleton function object runs.
 */
package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringReturnTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<String>() }
