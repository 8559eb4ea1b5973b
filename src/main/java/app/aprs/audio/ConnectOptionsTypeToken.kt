/*
 * Returns the KType of ConnectOptions, from that imported package, whenever this singleton is
 * invoked.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.ConnectOptions
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ConnectOptionsTypeToken : Function0<KType> { override fun invoke(): KType = typeOf<ConnectOptions>() }
