package app.bluetooth

import kotlinx.coroutines.sync.withLock

// Tears the link down once the dial mutex is free, so no write is in flight.
class DisconnectCoroutine(private val owner: AprsBleModule) {
  @Suppress("DEPRECATION")
  suspend operator fun invoke(): Boolean = owner.dialMutex.withLock {
    owner.log('I', "disconnect requested")
    // Returns true once teardown returns, and an exception from teardown propagates instead.
    owner.teardownLink()
    true
  }
}
