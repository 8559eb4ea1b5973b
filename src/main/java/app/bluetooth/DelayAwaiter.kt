package app.bluetooth

import Fc.x_2

internal class DelayAwaiter(private val source: x_2) {
  /**
   * Completes only after source.J0() returns, and drops its result.
   */
  suspend operator fun invoke() {
    source.J0()
  }
}
