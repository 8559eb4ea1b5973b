package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SuspendCheckBooleanCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): Boolean {
    // kotlinx Mutex is not reentrant, so SstvStopAction locking module.mutex again would deadlock.
    return module.mutex.withLock {
      withContext(Dispatchers.IO) {
        SstvStopAction(module)(this)
      }
    }
  }
  
}
