/*
 * Gives the Kotlin KType for String each time this singleton object is invoked.
 */
package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringArgTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<String>() }
