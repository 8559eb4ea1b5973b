/*
 * Stops CW listening on the Default dispatcher under the module mutex, releasing it even if
 * stopping throws.
 */
package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AprsAudioModule.cwStopCoroutineWrapper(): Boolean {
  val lock = mutex
  lock.lock()
  try {
    return withContext(Dispatchers.Default) {
      cwStopCoroutine()
    }
  } finally {
    lock.unlock()
  }
}
