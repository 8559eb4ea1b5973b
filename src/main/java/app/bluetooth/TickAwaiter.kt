package app.bluetooth

import kotlinx.coroutines.Deferred

internal class TickAwaiter(private val source: Deferred<*>) {
  /**
   * Suspends on source.await() and ignores the value it returns.
   */
  suspend operator fun invoke() {
    source.await()
  }
}
