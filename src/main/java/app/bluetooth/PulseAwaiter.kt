package app.bluetooth

import kotlinx.coroutines.Deferred

internal class PulseAwaiter(private val source: Deferred<*>) {
  /**
   * Waits on source.await() and returns Unit whatever it produced.
   */
  suspend operator fun invoke() {
    source.await()
  }
}
