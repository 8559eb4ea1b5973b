/*
 * Casts the first three arguments to String in their given order, then runs SaveDownloadAction on
 * the IO dispatcher without locking module.mutex.
 */
package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveToDownloadsCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): Any? {
    val p0 = args[0] as String
    val p1 = args[1] as String
    val p2 = args[2] as String
    return withContext(Dispatchers.IO) {
      SaveDownloadAction(module, p0, p1, p2)(this)
    }
  }
  
}
