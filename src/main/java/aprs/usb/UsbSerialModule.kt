package aprs.usb

import app.bluetooth2.NotConnectedException
import app.bluetooth2.WriteFailedException
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.Collections
import kotlin.coroutines.resume

/**
 * Thin serial port over USB: opens the port, writes raw bytes and forwards received bytes to JS.
 *
 * Bytes travel Base64 in both directions.
 */
class UsbSerialModule : Module() {
  /** Opened by connect, closed by disconnect or when the device is unplugged. */
  @Volatile private var port: UsbSerialPort? = null

  @Volatile private var ioManager: SerialInputOutputManager? = null

  /** Listens for unplugs while connected. */
  private var detachReceiver: BroadcastReceiver? = null

  /** Serialises connect/write/disconnect so two calls can't open or close the port twice. */
  private val mutex = Mutex()

  /**
   * Device ids the user has declined permission for.
   *
   * Cleared when the device detaches and when permission is granted.
   */
  private val refusedDeviceIds =
    Collections.synchronizedSet(mutableSetOf<Int>())

  /**
   * Every call that needs the context throws while no react context is available.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("no react context")

  private val usbManager: UsbManager?
    get() = context.getSystemService(Context.USB_SERVICE) as? UsbManager

  override fun definition() =
    ModuleDefinition {
      Name("AprsUsbSerial")

      Events("onData", "onClose")

      Function("isSupported") {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) &&
          usbManager != null
      }

      AsyncFunction("listDevices") Coroutine { ->
        withContext(Dispatchers.IO) {
          val manager = usbManager ?: throw UsbUnavailableException()

          UsbSerialProber.getDefaultProber().findAllDrivers(manager).map { driver ->
            val device = driver.device
            mapOf(
              "deviceId" to device.deviceId,
              "vendorId" to device.vendorId,
              "productId" to device.productId,
              "productName" to (device.productName ?: ""),
              "manufacturerName" to (device.manufacturerName ?: ""),
              "portCount" to driver.ports.size,
              "hasPermission" to manager.hasPermission(device),
            )
          }
        }
      }

      AsyncFunction("requestPermission") Coroutine { deviceId: Int ->
        val manager = usbManager ?: throw UsbUnavailableException()
        val device =
          findDevice(manager) { it.deviceId == deviceId }
            ?: throw DeviceNotFoundException()

        // When permission is already held, no dialog is shown.
        val granted = manager.hasPermission(device) || requestPermission(manager, device)
        // A decline is remembered until the device detaches; a grant clears it.
        if (granted) refusedDeviceIds.remove(deviceId) else refusedDeviceIds.add(deviceId)
        granted
      }

      AsyncFunction("connect") Coroutine { vendorId: Int, productId: Int, baudRate: Int, dtr: Boolean ->
        val manager = usbManager ?: throw UsbUnavailableException()

        val ids = "vendor ${UsbLog.formatId(vendorId)} product ${UsbLog.formatId(productId)}"
        val driver =
          findDriver(manager, vendorId, productId)
            ?: run {
              UsbLog.log('W', "connect: no attached device matches $ids")
              throw DeviceNotFoundException()
            }
        val device = driver.device
        UsbLog.log(
          'I',
          "connecting to ${device.deviceName} ($ids, driver ${driver.javaClass.simpleName}), " +
            "$baudRate baud, dtr=$dtr",
        )

        // Permission is settled before taking the mutex, so an open dialog does not hold up write
        // or disconnect.
        if (!manager.hasPermission(device)) {
          // A decline persists until the device detaches; fail fast instead of asking again.
          if (refusedDeviceIds.contains(device.deviceId)) {
            UsbLog.log('W', "permission was refused earlier for this attach; not asking again")
            throw PermissionRefusedException()
          }

          UsbLog.log('I', "asking for USB permission")
          val granted = requestPermission(manager, device)
          if (!granted) {
            refusedDeviceIds.add(device.deviceId)
            UsbLog.log('W', "USB permission refused")
            throw PermissionRefusedException()
          }
          refusedDeviceIds.remove(device.deviceId)
          UsbLog.log('I', "USB permission granted")
        }

        mutex.withLock {
          withContext(Dispatchers.IO) {
            // Any earlier port is closed first, so connecting again replaces the link instead of
            // opening a second one.
            closePort()
            // This does nothing when a receiver is already registered.
            registerDetachReceiver()

            val serial =
              driver.ports.firstOrNull()
                ?: run {
                  UsbLog.log('W', "the driver offers no serial port")
                  throw NoSerialPortException()
                }

            val connection: UsbDeviceConnection = manager.openDevice(device)
            try {
              serial.open(connection)
              // The framing is 8 data bits, 1 stop bit and no parity.
              serial.setParameters(baudRate, 8, 1, UsbSerialPort.PARITY_NONE)
            } catch (e: Exception) {
              // The port and the connection are both released here, because port is still unset
              // and closePort would not reach them.
              closeSerialPort(serial)
              connection.close()
              UsbLog.log('W', "could not configure the port: ${e.message ?: e}")
              throw PortConfigurationException(e.message ?: "could not configure the port")
            }

            // Setting the control lines is separate from setParameters; a failure here is logged
            // and does not abort the connect.
            try {
              // RTS is always cleared, and only DTR follows the caller.
              serial.dtr = dtr
              serial.rts = false
            } catch (e: IOException) {
              UsbLog.log('W', "could not set control lines (dtr=$dtr): ${e.message}")
            } catch (e: UnsupportedOperationException) {
              UsbLog.log('W', "driver has no control lines (dtr=$dtr): ${e.message}")
            }
            // Port is set before reading starts, so a read error can find and close it.
            port = serial
            UsbLog.log('I', "port open, reading")
            startReading(serial)
            true
          }
        }
      }

      AsyncFunction("write") Coroutine { data: String ->
        mutex.withLock {
          withContext(Dispatchers.IO) {
            val active = port ?: throw NotConnectedException()
            // Malformed Base64 makes decode throw before anything is written.
            val bytes = Base64.decode(data, Base64.NO_WRAP)

            try {
              // The write times out after 2000 ms.
              active.write(bytes, 2_000)
              UsbLog.log('D', "tx ${bytes.size} bytes: ${UsbLog.hex(bytes)}")
            } catch (e: IOException) {
              UsbLog.log('W', "write failed: ${e.message ?: e}")
              // Treat a failed write as a lost link.
              onConnectionLost(e.message ?: "write failed")
              throw WriteFailedException(e.message ?: "write failed")
            }

            // The result is the number of bytes written.
            bytes.size
          }
        }
      }

      AsyncFunction("disconnect") Coroutine { ->
        mutex.withLock {
          withContext(Dispatchers.IO) {
            // Only logged when a port was open; closing with no port is a no-op.
            if (port != null) UsbLog.log('I', "disconnect requested")
            closePort()
            true
          }
        }
      }

      // A missing port counts as not connected.
      Function("isConnected") { port?.isOpen == true }

      Function("readLog") {
        UsbLog.store().init(appContext.reactContext)
        UsbLog.read()
      }

      OnCreate {
        UsbLog.store().init(appContext.reactContext)
        UsbLog.log('I', "module started")
      }

      OnDestroy {
        // The receiver is removed before closing, so a late detach cannot act on a port that is
        // being closed.
        unregisterDetachReceiver()
        closePort()
      }
    }

  private fun findDriver(
    manager: UsbManager,
    vendorId: Int,
    productId: Int,
  ): UsbSerialDriver? =
    UsbSerialProber.getDefaultProber().findAllDrivers(manager).firstOrNull {
      it.device.vendorId == vendorId && it.device.productId == productId
    }

  private fun findDevice(
    manager: UsbManager,
    match: (UsbDevice) -> Boolean,
  ): UsbDevice? = manager.deviceList.values.firstOrNull(match)

  /**
   * The action is prefixed with the package name so it cannot match another app's permission
   * action.
   */
  private fun permissionAction(): String = "${context.packageName}.USB_SERIAL_PERMISSION"

  /**
   * Closes the port without rethrowing; the device may already be gone. Returns whether this call
   * closed a port; the lock keeps a reader error, a detach and a failed write from closing it
   * together.
   */
  @Synchronized
  private fun closePort(): Boolean {
    // The listener is cleared before stop, so a read error raised while stopping never reaches
    // onConnectionLost, which would call closePort again and send a spurious onClose.
    ioManager?.listener = null
    ioManager?.stop()
    ioManager = null

    // The field is cleared before closing, so write and isConnected see no port even while close
    // is still running.
    val p = port
    port = null

    if (p != null) closeSerialPort(p)
    return p != null
  }

  private fun closeSerialPort(active: UsbSerialPort) {
    try {
      active.close()
    } catch (e: IOException) {
      // The device may already have been removed; there's nothing to recover here.
    }
  }

  /** Forwards bytes read from the port to JS as Base64. */
  private fun startReading(active: UsbSerialPort) {
    val manager =
      SerialInputOutputManager(
        active,
        object : SerialInputOutputManager.Listener {
          override fun onNewData(data: ByteArray) {
            UsbLog.log('D', "rx ${data.size} bytes: ${UsbLog.hex(data)}")
            sendEvent("onData", mapOf("data" to Base64.encodeToString(data, Base64.NO_WRAP)))
          }

          override fun onRunError(error: Exception) {
            UsbLog.log('W', "read failed: ${error.message ?: error}")
            // This runs on the reader thread, outside the mutex.
            onConnectionLost(error.message ?: "read failed")
          }
        },
      )
    // Each read waits at most 200 ms.
    manager.readTimeout = 200
    ioManager = manager
    manager.start()
  }

  private fun onConnectionLost(reason: String) {
    UsbLog.log('I', "link closed: $reason")
    // The port is closed before onClose is sent, so JS handling the event sees isConnected as
    // false; only the call that closed it sends the event.
    if (closePort()) sendEvent("onClose", mapOf("reason" to reason))
  }

  private fun registerDetachReceiver() {
    if (detachReceiver != null) return

    val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(
          received: Context,
          intent: Intent,
        ) {
          if (intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return

          // A detach clears the stored refusal for that id even when the device is not ours.
          val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
          if (device != null) refusedDeviceIds.remove(device.deviceId)

          // Only our own device; another device detaching should not close this one.
          val active = port ?: return
          // A detach without a device extra is treated as ours and closes the link.
          if (device != null && active.device.deviceId != device.deviceId) return

          onConnectionLost("the USB device was unplugged")
        }
      }

    ContextCompat.registerReceiver(
      context,
      receiver,
      IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    detachReceiver = receiver
  }

  private fun unregisterDetachReceiver() {
    detachReceiver?.let { unregisterReceiver(it) }
    detachReceiver = null
  }

  private fun unregisterReceiver(receiver: BroadcastReceiver) {
    try {
      context.unregisterReceiver(receiver)
    } catch (e: IllegalArgumentException) {
      // Already unregistered, or never was. Both are fine to ignore here.
    }
  }

  /**
   * Shows the system USB-permission dialog; resolves with whether the user granted it.
   *
   * The result arrives as a broadcast. On Android 12+ the [PendingIntent] is mutable so the
   * system can add the grant extras.
   */
  private suspend fun requestPermission(
    manager: UsbManager,
    device: UsbDevice,
  ): Boolean =
    suspendCancellableCoroutine { cont ->
      val action = permissionAction()

      val receiver =
        object : BroadcastReceiver() {
          override fun onReceive(
            received: Context,
            intent: Intent,
          ) {
            if (intent.action != action) return

            // Not our device: keep waiting rather than reporting somebody else's grant.
            val responded = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            // A broadcast without a device extra is taken as the answer for this request. A
            // different device id means the answer belongs to another request, so this one keeps
            // waiting.
            if (responded != null && responded.deviceId != device.deviceId) return

            // The receiver is one-shot. It unregisters before resuming, so a later broadcast with
            // the same action can't resume the continuation twice.
            unregisterReceiver(this)
            // The coroutine may already be cancelled, and resuming a cancelled continuation is
            // skipped.
            if (cont.isActive) {
              cont.resume(
                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false),
              )
            }
          }
        }

      ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(action),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      // If the caller is cancelled while the dialog is open, the receiver is removed so it does
      // not outlive the request.
      cont.invokeOnCancellation { unregisterReceiver(receiver) }

      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0

      manager.requestPermission(
        device,
        PendingIntent.getBroadcast(
          context,
          0,
          Intent(action).setPackage(context.packageName),
          flags,
        ),
      )
    }
}
