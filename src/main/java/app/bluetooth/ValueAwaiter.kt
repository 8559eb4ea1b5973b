package app.bluetooth

import Fc.x_2

internal class ValueAwaiter(private val source: x_2) {
  /**
   * Suspends on source.J0() and returns its result unchanged, possibly null.
   */
  suspend operator fun invoke(): Any? = source.J0()
}
