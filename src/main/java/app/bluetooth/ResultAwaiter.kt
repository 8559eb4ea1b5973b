package app.bluetooth

import kotlinx.coroutines.Deferred

internal class ResultAwaiter(private val source: Deferred<*>) {
  /**
   * Passes through whatever source.await() yields, including null, after suspending.
   */
  suspend operator fun invoke(): Any? = source.await()
}
