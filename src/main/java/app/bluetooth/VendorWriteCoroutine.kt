package app.bluetooth

import android.util.Base64
import kotlinx.coroutines.sync.withLock

// Writes one packet on the vendor characteristic; a payload larger than one
// packet is refused.
class VendorWriteCoroutine(
  private val owner: AprsBleModule,
) {
  suspend operator fun invoke(payload: String): Boolean {
    return owner.dialMutex.withLock {
      val gatt = owner.gatt ?: run {
        owner.log('W', "vendor write refused: not connected")
        throw NotConnectedException()
      }

      val bytes = Base64.decode(payload, Base64.NO_WRAP)
      // This uses the same limit as chunked writes: mtu 23 or lower allows 20 bytes, and mtu 100
      // allows 97.
      val packetMax = (owner.mtu - 3).coerceAtLeast(20)
      if (bytes.size > packetMax) {
        owner.log('W', "vendor write refused: ${bytes.size} bytes, one packet holds $packetMax")
        throw WriteFailedException("${bytes.size} bytes do not fit in one packet of $packetMax")
      }

      // Subscribes only when no vendor characteristic is held, and only after the size check
      // passes.
      val characteristic = owner.vendorCharacteristic ?: owner.subscribeVendor(gatt)
      try {
        owner.writeVendorBytes(gatt, characteristic, bytes)
      } catch (cause: Exception) {
        owner.log('W', "vendor write failed: ${cause.message ?: cause}")
        throw cause
      }
      true
    }
  }
}
