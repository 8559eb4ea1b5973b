/*
 * Runs MakePictureJob on the IO dispatcher with the first argument cast to SstvPictureOptions; any
 * other type there throws ClassCastException.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvPictureOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SstvPictureOptionsCollector(private val module: AprsAudioModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = withContext(Dispatchers.IO) {
        MakePictureJob(module, (args[0] as SstvPictureOptions)).execute()
    }
}
