/*
 * Supplies the KType for String from one shared object whenever it is invoked.
 */
package app.aprs.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringMessageTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<String>() }
