package app.bluetooth

import kotlinx.coroutines.Deferred

internal class FlowAwaiter(private val source: Deferred<*>) {
    /**
     * Suspends until source.await() completes, and any value it yields is dropped.
     */
    suspend operator fun invoke() {
        source.await()
    }
}
