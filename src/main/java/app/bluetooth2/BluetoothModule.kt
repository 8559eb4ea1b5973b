package app.bluetooth2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Bluetooth Classic SPP module. Android only.
 *
 * ## JS-facing API:
 *  - isSupported()        -> Boolean
 *  - isEnabled()          -> Boolean
 *  - hasPermission()      -> Boolean
 *  - listPaired()         -> [{ address, name, deviceClass }] — already-bonded devices only.
 *  - connect(address)     -> Boolean — SPP connect by address, rejects with an error on failure.
 *  - disconnect()         -> Boolean
 *  - isConnected()        -> Boolean
 *  - write(base64)        -> Int — number of bytes written.
 *  - events: onData (base64), onClose (reason).
 *  - readLog()            -> the operation/error journal kept by [BluetoothLog].
 *
 * ## Lifecycle invariants:
 *  - Single active socket/reader at a time; connect, write and disconnect are
 *    serialized through one mutex.
 *  - The blocking input-stream read runs in its own coroutine scope, never on
 *    the module/UI thread.
 *  - Connection drop is distinguished from intentional disconnect: only a drop
 *    of the still-active socket emits onClose.
 *  - Every connect/read/write/error is logged through [BluetoothLog].
 */
class BluetoothModule : Module() {
  // Standard Serial Port Profile UUID.
  private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  /**
   * Read without the mutex by the reader coroutine, isConnected and onLinkClosed, so writes must
   * be visible across threads.
   */
  @Volatile
  private var socket: BluetoothSocket? = null

  @Volatile
  private var scope: CoroutineScope? = null

  private val mutex = Mutex()

  private val context: Context
    get() = appContext.reactContext
      ?: throw IllegalArgumentException("no react context")

  private fun findAdapter(): BluetoothAdapter? {
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  private fun bondStateName(device: BluetoothDevice): String =
    BluetoothLog.bondStateName(device.bondState)

  /** Closes the active socket/reader. */
  private fun closeSocket() {
    // Cancellation alone does not unblock a pending InputStream.read(); closing the socket below
    // is what makes the read throw and the loop exit.
    scope?.cancel()
    scope = null
    val s = socket
    // The reference is cleared before close(), so the read failure that close() triggers sees
    // socket !== observed and is treated as stale.
    socket = null
    try {
      s?.close()
    } catch (_: IOException) {
    }
  }

  /**
   * The read loop (or a write) observed the link dropping. [observed] is the
   * socket this call site saw fail. The drop is only reported when it is
   * still the currently-active socket; anything else is a stale callback
   * from a socket that was already closed or replaced.
   */
  private fun onLinkClosed(observed: BluetoothSocket, reason: String) {
    // Identity, not equality: a reader or write holding an older socket finds a different or null
    // reference here and returns without closing the current link or emitting onClose.
    if (socket !== observed) {
      BluetoothLog.log('I', "closed here, not reported: $reason")
      return
    }
    BluetoothLog.log('I', "link closed: $reason")
    closeSocket()
    // Sent after closeSocket(), so isConnected() already returns false when JS handles onClose.
    sendEvent("onClose", mapOf("reason" to reason))
  }

  private fun hasConnectPermission(): Boolean {
    // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission to request, so access
    // counts as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
      PackageManager.PERMISSION_GRANTED
  }

  override fun definition() = ModuleDefinition {
    Name("AprsBtClassic")
    Events("onData", "onClose")

    Function("isSupported") { findAdapter() != null }

    Function("isEnabled") {
      val adapter = findAdapter()
      return@Function adapter != null && adapter.isEnabled
    }

    Function("hasPermission") {
      return@Function hasConnectPermission()
    }

    AsyncFunction("listPaired") Coroutine { ->
      withContext(Dispatchers.IO) {
        if (!hasConnectPermission()) throw MissingPermissionException()
        val adapter = findAdapter() ?: throw BluetoothUnavailableException()
        return@withContext adapter.bondedDevices.map { device ->
          mapOf(
            "address" to device.address,
            "name" to (device.name ?: device.address),
            "deviceClass" to (device.bluetoothClass?.deviceClass ?: 0)
          )
        }
      }
    }

    AsyncFunction("connect") Coroutine { address: String ->
      mutex.withLock {
        // The lock is held through the blocking connect, so a concurrent write or disconnect waits
        // until this link is settled.
        return@withLock withContext(Dispatchers.IO) {
          if (!hasConnectPermission()) throw MissingPermissionException()
          val adapter = findAdapter() ?: throw BluetoothUnavailableException()
          if (!adapter.isEnabled) throw BluetoothDisabledException()

          // Any previous link is closed before it is replaced.
          closeSocket()

          val device = try {
            adapter.getRemoteDevice(address)
          } catch (e: IllegalArgumentException) {
            BluetoothLog.log('W', "not a Bluetooth address: $address")
            throw BadAddressException(address)
          }
          BluetoothLog.log('I', "connecting to $address, bond ${bondStateName(device)}")

          val s = try {
            device.createRfcommSocketToServiceRecord(sppUuid)
          } catch (e: IOException) {
            BluetoothLog.log('W', "could not create the SPP socket: ${e.message ?: e}")
            throw ConnectFailedException(e.message ?: "could not create socket")
          }
          try {
            s.connect()
          } catch (e: IOException) {
            // This socket was never stored, so closeSocket() cannot reach it; it is closed here or
            // it would stay open.
            try {
              s.close()
            } catch (_: IOException) {
            }
            BluetoothLog.log('W', "connect failed: ${e.message ?: e}")
            throw ConnectFailedException(e.message ?: "connect failed")
          }
          // Stored only after connect() succeeds, so write and isConnected never see a half-open
          // socket.
          socket = s
          BluetoothLog.log('I', "connected to $address")

          // A fresh scope per connection, so cancelling it stops only this link's reader.
          // SupervisorJob keeps a failing child from cancelling the scope.
          val s2 = CoroutineScope(Dispatchers.IO + SupervisorJob())
          scope = s2
          // The reader keeps its own socket reference, so a late
          // InputStream.read() error from a socket that was already
          // replaced/closed never leaks an event.
          val thisSocket = s
          s2.launch {
            val buffer = ByteArray(1024)
            while (true) {
              try {
                val len = thisSocket.inputStream.read(buffer)
                if (len < 0) {
                  BluetoothLog.log('I', "stream closed by peer")
                  onLinkClosed(thisSocket, "stream closed by peer")
                  break
                }
                // A zero-length read carries no data and does not mean end of stream, so nothing
                // is emitted.
                if (len == 0) continue
                // The buffer is reused on every pass, so only the filled prefix is copied out; a
                // 17-byte read yields a 17-byte array, not 1024.
                val data = buffer.copyOf(len)
                BluetoothLog.log('D', "rx $len bytes: ${BluetoothLog.formatBytes(data)}")
                sendEvent(
                  "onData",
                  mapOf("data" to Base64.encodeToString(data, Base64.NO_WRAP))
                )
              } catch (e: IOException) {
                BluetoothLog.log('W', "read failed: ${e.message ?: e}")
                onLinkClosed(thisSocket, e.message ?: "read failed")
                break
              }
            }
          }
          true
        }
      }
    }

    AsyncFunction("write") Coroutine { base64: String ->
      mutex.withLock {
        return@withLock withContext(Dispatchers.IO) {
          val s = socket ?: throw NotConnectedException()
          val bytes = Base64.decode(base64, Base64.NO_WRAP)
          try {
            s.outputStream.write(bytes)
            s.outputStream.flush()
            BluetoothLog.log('D', "tx ${bytes.size} bytes: ${BluetoothLog.formatBytes(bytes)}")
          } catch (e: IOException) {
            BluetoothLog.log('W', "write failed: ${e.message ?: e}")
            // A write failure is itself evidence the link is gone even if
            // the InputStream reader hasn't noticed yet.
            onLinkClosed(s, e.message ?: "write failed")
            throw WriteFailedException(e.message ?: "write failed")
          }
          bytes.size
        }
      }
    }

    AsyncFunction("disconnect") Coroutine { ->
      mutex.withLock {
        return@withLock withContext(Dispatchers.IO) {
          if (socket != null) BluetoothLog.log('I', "disconnect requested")
          // Intentional close: the reference is cleared before the socket is
          // closed, so the read loop's failure is treated as a stale callback
          // and no onClose is sent.
          closeSocket()
          true
        }
      }
    }

    Function("isConnected") {
      val s = socket
      // A stored socket can still report false once the link has dropped but before the reader has
      // noticed.
      return@Function s != null && s.isConnected
    }

    // Returns the logged operations/errors; the logger is given the context first.
    Function("readLog") {
      BluetoothLog.logger.init(appContext.reactContext)
      return@Function BluetoothLog.logs()
    }

    OnCreate {
      BluetoothLog.logger.init(appContext.reactContext)
      BluetoothLog.log('I', "module started")
    }

    OnDestroy {
      // Goes through the same path as disconnect, so teardown never emits onClose.
      closeSocket()
    }
  }
}
