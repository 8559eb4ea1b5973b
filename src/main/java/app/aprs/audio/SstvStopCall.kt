/*
 * Runs SstvFinishAction on the IO dispatcher while holding module.mutex, so it waits for any other
 * holder of that lock.
 */
package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SstvStopCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): Boolean {
    return module.mutex.withLock {
      withContext(Dispatchers.IO) {
        SstvFinishAction(module)(this)
      }
    }
  }
  
}
