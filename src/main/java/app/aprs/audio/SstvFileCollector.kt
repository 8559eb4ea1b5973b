package app.aprs.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SstvFileCollector(private val module: AprsAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    /**
     * The first two arguments must be Strings; SaveRecordingJob then runs on the IO dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = withContext(Dispatchers.IO) {
        SaveRecordingJob(module, (args[0] as String),
            (args[1] as String)
        ).execute()
    }
}
