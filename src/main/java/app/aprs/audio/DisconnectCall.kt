package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class DisconnectCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): Boolean {
    // kotlinx Mutex is not reentrant, so DisconnectAction locking module.mutex again would deadlock.
    return module.mutex.withLock {
      withContext(Dispatchers.IO) {
        DisconnectAction(module)(this)
      }
    }
  }
  
}
