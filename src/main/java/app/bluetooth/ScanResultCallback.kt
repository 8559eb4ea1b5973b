package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

// Collects scan results for `locate`. A result is kept either when its address
// is one we know, or when the advertised name matches.
class ScanResultCallback(
  private val addresses: List<String>,
  private val matchedDevice: AtomicReference<BluetoothDevice?>,
  private val companyIds: ConcurrentHashMap<String, Int>,
  private val owner: AprsBleModule,
  private val name: String,
  private val devicesByName: ConcurrentHashMap<String, BluetoothDevice>
) : ScanCallback() {
  override fun onScanResult(callbackType: Int, result: ScanResult) {
    handleResult(result)
  }

  override fun onBatchScanResults(results: MutableList<ScanResult>) {
    results.forEach { handleResult(it) }
  }

  override fun onScanFailed(errorCode: Int) {
    owner.log('W', "locate: scan failed, code $errorCode")
  }

  fun handleResult(result: ScanResult) {
    val device = result.device
    // Results without an address are dropped entirely.
    val address = device.address ?: return
    // Address match ignores case. compareAndSet keeps only the first matching device, but later
    // matches still refresh companyIds; a result without a company id removes the entry, as the
    // map holds no nulls.
    if (addresses.any { it.equals(address, ignoreCase = true) }) {
      matchedDevice.compareAndSet(null, device)
      companyIds.compute(address) { _, _ -> owner.readCompanyIdFrom(result) }
    } else if (name.isNotEmpty() && result.scanRecord?.deviceName == name) {
      // Reached only for a non-empty name. A later result for the same address replaces the
      // earlier entry.
      devicesByName[address] = device
      companyIds.compute(address) { _, _ -> owner.readCompanyIdFrom(result) }
    }
  }
}
