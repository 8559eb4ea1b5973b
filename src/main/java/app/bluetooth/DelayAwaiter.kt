package app.bluetooth

import kotlinx.coroutines.Deferred

internal class DelayAwaiter(private val source: Deferred<*>) {
  /**
   * Completes only after source.await() returns, and drops its result.
   */
  suspend operator fun invoke() {
    source.await()
  }
}
