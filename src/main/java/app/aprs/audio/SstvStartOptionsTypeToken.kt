/*
 * Returns the KType of SstvStartOptions, from that imported package, whenever this singleton is
 * invoked.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvStartOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SstvStartOptionsTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<SstvStartOptions>() }
