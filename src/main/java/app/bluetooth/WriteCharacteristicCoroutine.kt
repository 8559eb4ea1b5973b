package app.bluetooth

import android.util.Base64
import kotlinx.coroutines.sync.withLock
import kotlin.math.min

// Writes serialize on the dial mutex. The base64 payload is split into
// MTU-sized chunks which are written in order.
class WriteCharacteristicCoroutine(private val owner: AprsBleModule) {
  @Suppress("DEPRECATION")
  suspend operator fun invoke(payload: String): Int = owner.dialMutex.withLock {
    val gatt = owner.gatt ?: throw NotConnectedException()
    if (owner.receiveOnly) {
      owner.log('W', "write refused: this radio's link is receive only")
      throw ReceiveOnlyException()
    }
    val characteristic = owner.writeCharacteristic ?: throw NotConnectedException()

    val stream = Base64.decode(payload, Base64.NO_WRAP)
    // 3 bytes of an ATT_WRITE_REQ are opcode and handle, not payload
    val chunkSize = (owner.mtu - 3).coerceAtLeast(20)

    // With mtu 185 the chunks are 182 bytes, so 400 bytes go out as 182, 182 and 36. A failing
    // chunk closes the link, and earlier chunks stay written.
    try {
      var offset = 0
      while (offset < stream.size) {
        val end = min(offset + chunkSize, stream.size)
        owner.writeBytes(gatt, characteristic, stream.copyOfRange(offset, end))
        offset = end
      }
      // The result is the decoded byte count, so an empty payload writes nothing and returns 0.
      stream.size
    } catch (cause: Throwable) {
      owner.log('W', "write failed: ${cause.message ?: cause}")
      owner.closeLink(cause.message ?: "write failed")
      throw WriteFailedException(cause.message ?: "write failed")
    }
  }
}
