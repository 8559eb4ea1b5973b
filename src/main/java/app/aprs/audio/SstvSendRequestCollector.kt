package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvSendOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SstvSendRequestCollector(private val module: AprsAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    /**
     * The first argument must be SstvSendOptions; SstvSecondsJob then runs on the IO dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = withContext(Dispatchers.IO) {
        SstvSecondsJob(module, (args[0] as SstvSendOptions)).execute()
    }
}
