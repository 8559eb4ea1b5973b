package app.aprs.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SstvPictureCollector(private val module: AprsAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    /**
     * The first argument must be a String; GetLevelJob runs on the IO dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = withContext(Dispatchers.IO) {
        GetLevelJob(module, (args[0] as String)).execute()
    }
}
