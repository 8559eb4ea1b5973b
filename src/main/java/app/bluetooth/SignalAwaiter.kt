package app.bluetooth

import kotlinx.coroutines.Deferred

internal class SignalAwaiter(private val source: Deferred<*>) {
  /**
   * Suspends until source.await() completes, and its result is discarded.
   */
  suspend operator fun invoke() {
    source.await()
  }
}
