package app.bluetooth

import Fc.x_2

internal class PulseAwaiter(private val source: x_2) {
  /**
   * Waits on source.J0() and returns Unit whatever it produced.
   */
  suspend operator fun invoke() {
    source.J0()
  }
}
