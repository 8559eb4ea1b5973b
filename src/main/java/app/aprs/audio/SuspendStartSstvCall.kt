package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvStartOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SuspendStartSstvCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): String {
    val p0 = args[0] as SstvStartOptions
    // check runs its lambda only on failure, and the lambda throws ModuleNotReadyException, so no
    // IllegalStateException escapes.
    check(module.hasAudioPermission()) { throw ModuleNotReadyException() }
    return module.mutex.withLock {
      withContext(Dispatchers.IO) {
        module.sstvTryStartTx(p0)
      } as String
    }
  }
  
}
