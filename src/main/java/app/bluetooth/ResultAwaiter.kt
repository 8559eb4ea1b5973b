package app.bluetooth

import Fc.x_2

internal class ResultAwaiter(private val source: x_2) {
  /**
   * Passes through whatever source.J0() yields, including null, after suspending.
   */
  suspend operator fun invoke(): Any? = source.J0()
}
