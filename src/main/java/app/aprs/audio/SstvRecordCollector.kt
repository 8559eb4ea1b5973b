package app.aprs.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SstvRecordCollector(private val module: AprsAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    /**
     * The first four arguments must be Strings; SavePictureJob then runs on the IO dispatcher.
     */
    override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = withContext(Dispatchers.IO) {
        SavePictureJob(module, args[0] as String, args[1] as String, args[2] as String, args[3] as String).execute()
    }
}
