package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvStartOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SuspendStartSstvCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): String {
    val p0 = args[0] as SstvStartOptions
    // check runs its lambda only on failure, and the lambda throws MissingPermission, so no
    // IllegalStateException escapes.
    check(module.hasRecordPermission()) { throw MissingPermission() }
    return module.mutex.withLock {
      withContext(Dispatchers.IO) {
        SstvStartAction(module, p0)(this)
      } as String
    }
  }
  
}
