package app.bluetooth

import Fc.x_2

internal class SignalAwaiter(private val source: x_2) {
  /**
   * Suspends until source.J0() completes, and its result is discarded.
   */
  suspend operator fun invoke() {
    source.J0()
  }
}
