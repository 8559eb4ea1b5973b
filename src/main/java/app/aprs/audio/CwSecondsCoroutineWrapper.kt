/*
 * Casts the first argument to CwSendOptions and runs the duration estimate on the Default
 * dispatcher, without taking the module mutex.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.CwSendOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AprsAudioModule.cwSecondsCoroutineWrapper(args: Array<out Any?>): Any? {
  val options1 = args[0] as CwSendOptions
  return withContext(Dispatchers.Default) {
    cwSecondsCoroutine(options1)
  }
}
