package app.bluetooth

import Fc.x_2

internal class TickAwaiter(private val source: x_2) {
  /**
   * Suspends on source.J0() and ignores the value it returns.
   */
  suspend operator fun invoke() {
    source.J0()
  }
}
