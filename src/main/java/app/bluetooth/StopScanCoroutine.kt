package app.bluetooth

import kotlinx.coroutines.sync.withLock

/** Quits the current scan without starting a new one. Does nothing when there is no adapter or
  * no scanner; holds the module's dial mutex while it runs. */
internal class StopScanCoroutine(private val module: AprsBleModule) {
    suspend fun run(): Boolean =
        module.dialMutex.withLock {
            // A missing adapter or scanner skips the stop quietly; the result is true either way.
            module.adapterOf()?.bluetoothLeScanner?.let(module::stopScanIfRunningFrom)
            true
        }
}
