package app.bluetooth

import kotlinx.coroutines.Deferred

internal class ValueAwaiter(private val source: Deferred<*>) {
  /**
   * Suspends on source.await() and returns its result unchanged, possibly null.
   */
  suspend operator fun invoke(): Any? = source.await()
}
