package app.bluetooth

import kotlinx.coroutines.sync.withLock

/** Begins a scan for nearby radios, clearing the addresses seen by an earlier one.
  *
  * Holds the module's dial mutex while it checks permission and the adapter, stops any scan
  * still running and starts a new one. */
internal class StartScanCoroutine(private val module: AprsBleModule) {
    suspend fun run(): Boolean =
        module.dialMutex.withLock {
            // Checks run in this order, so missing permission is reported before a missing or
            // disabled adapter.
            if (!module.checkScanPermission()) throw BluetoothPermissionException()
            val adapter = module.adapterOf() ?: throw NoBluetoothException()
            if (!adapter.isEnabled) throw BluetoothOffException()
            val scanner = adapter.bluetoothLeScanner ?: throw NoBluetoothException()

            module.stopScanIfRunningFrom(scanner)
            module.seenAddresses.clear()
            module.startScanningFrom(scanner)
            // Set only after the new scan starts; any throw above leaves the flag unchanged.
            module.setScanning(true)
            module.log('I', "scan started")
            true
        }
}
