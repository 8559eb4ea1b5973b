/*
 * Runs a CW send on the Default dispatcher while holding the module mutex, so it never overlaps
 * other calls holding that mutex.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.CwSendOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AprsAudioModule.cwSendCoroutineWrapper(args: Array<out Any?>): String {
  val options1 = args[0] as CwSendOptions
  mutex.lock()
  try {
    return withContext(Dispatchers.Default) {
      cwSendCoroutine(options1)
    }
  } finally {
    mutex.unlock()
  }
}
