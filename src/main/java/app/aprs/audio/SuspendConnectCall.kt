/*
 * Casts the first argument to ConnectOptions and checks record permission, then runs
 * ConnectJob.execute on the IO dispatcher while holding module.mutex.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.ConnectOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SuspendConnectCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): Boolean {
    val p0 = args[0] as ConnectOptions
    // The permission check comes before locking, so a missing permission fails at once without
    // waiting on the mutex.
    check(module.hasRecordPermission()) { throw MissingPermission() }
    return module.mutex.withLock {
      withContext(Dispatchers.IO) {
        ConnectJob(module, p0).execute()
      }
    }
  }
  
}
