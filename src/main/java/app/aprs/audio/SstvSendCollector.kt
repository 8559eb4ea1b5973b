/*
 * Ignores its arguments and runs the module's cwQueryCoroutine on the IO dispatcher, returning its
 * result.
 */
package app.aprs.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SstvSendCollector(private val module: AprsAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = withContext(Dispatchers.IO) {
        module.cwQueryCoroutine()
    }
}
