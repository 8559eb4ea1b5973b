/*
 * Turns the first argument from any Number into Int, so 2.7 becomes 2, then calls
 * audioModem.startCapture on the IO dispatcher under module.mutex.
 */
package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class StartCaptureCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): String {
    val p0 = (args[0] as Number).toInt()
    return module.mutex.withLock {
      withContext(Dispatchers.IO) {
        module.audioModem.startCapture(p0)
      }
    }
  }
}
