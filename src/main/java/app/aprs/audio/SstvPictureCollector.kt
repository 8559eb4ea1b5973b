package app.aprs.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SstvPictureCollector(private val module: AprsAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    /**
     * The first argument must be a String; PlayRecordingJob runs on the IO dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = withContext(Dispatchers.IO) {
        PlayRecordingJob(module, (args[0] as String)).execute()
    }
}
