package app.bluetooth

import Fc.x_2

internal class FlowAwaiter(private val source: x_2) {
    /**
     * Suspends until source.J0() completes, and any value it yields is dropped.
     */
    suspend operator fun invoke() {
        source.J0()
    }
}
