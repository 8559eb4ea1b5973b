package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import app.bluetooth2.LogFile
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bluetooth LE TNC module. Android only.
 *
 * ## JS-facing API:
 *  - startScan()                   -> Boolean — each radio seen is reported once per scan as onDevice.
 *  - stopScan()                    -> Boolean
 *  - locate(addresses, name)       -> { address, companyId } or null — a short scan for one of the
 *    known addresses, else for a radio advertising the name.
 *  - connect(address, name, mode)  -> { address, service, mtu, receiveOnly } — mode "kiss", "text"
 *    (Nordic UART only) or "auto"; the name labels the radio in messages.
 *  - connectAddress(address, mode) -> the same, the radio labelled by its own name.
 *  - write(base64)                 -> Int — bytes written, in MTU-sized chunks.
 *  - vendorWrite(base64)           -> Boolean — one packet on the control service.
 *  - disconnect()                  -> Boolean
 *  - readLog()                     -> the operation/error journal.
 *  - events: onDevice ({ address, name, rssi, companyId }), onData (base64), onVendorData
 *    (base64, the control service's notifications), onClose (reason).
 *
 * Dialing, writes and disconnect are serialized through [dialMutex]; each GATT operation's callback
 * completes a deferred that the caller awaits. Only a lost link emits onClose.
 */
class AprsBleModule : Module() {
  internal val dialMutex = Mutex()

  /** The addresses the running scan has reported. */
  internal val seenAddresses: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Set once a dial has finished, cleared by teardown. */
  @Volatile internal var gatt: BluetoothGatt? = null
  @Volatile internal var mtu = DEFAULT_MTU
  @Volatile internal var receiveOnly = false
  @Volatile internal var writeCharacteristic: BluetoothGattCharacteristic? = null
  @Volatile internal var vendorCharacteristic: BluetoothGattCharacteristic? = null

  /** The callback of the current link, dialing or dialed; callbacks of any other are stale. */
  @Volatile private var link: Link? = null

  @Volatile private var scanning = false

  private val context: Context
    get() = appContext.reactContext
      ?: throw IllegalArgumentException("no react context")

  internal fun log(priority: Char, line: String) {
    Log.println(
      when (priority) {
        'D' -> Log.DEBUG
        'W' -> Log.WARN
        else -> Log.INFO
      },
      "AprsBle",
      line,
    )
    // SimpleDateFormat is not thread-safe; it is only used under the logger's lock.
    synchronized(logger) {
      logger.write("${timestampFormat.format(Date())} $priority $line")
    }
  }

  internal fun adapterOf(): BluetoothAdapter? =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  private fun granted(permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  /** BLUETOOTH_SCAN from Android 12, fine location before. */
  internal fun checkScanPermission(): Boolean =
    granted(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
            else Manifest.permission.ACCESS_FINE_LOCATION)

  private fun checkConnectPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT)

  internal fun setScanning(value: Boolean) {
    scanning = value
  }

  /** The company id that leads the advertisement's manufacturer data, if it has any. */
  internal fun readCompanyIdFrom(result: ScanResult): Int? =
    result.scanRecord?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.keyAt(0)

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      val address = result.device.address ?: return
      if (!seenAddresses.add(address)) return
      sendEvent(
        "onDevice",
        mapOf(
          "address" to address,
          "name" to (result.scanRecord?.deviceName ?: ""),
          "rssi" to result.rssi,
          "companyId" to readCompanyIdFrom(result),
        )
      )
    }

    override fun onScanFailed(errorCode: Int) {
      log('W', "scan failed, code $errorCode")
      setScanning(false)
    }
  }

  internal fun startScanningFrom(scanner: BluetoothLeScanner) {
    scanner.startScan(scanCallback)
  }

  internal fun stopScanIfRunningFrom(scanner: BluetoothLeScanner) {
    if (!scanning) return
    scanner.stopScan(scanCallback)
    setScanning(false)
    log('I', "scan stopped")
  }

  /** Scans for up to [LOCATE_MS], ending early once one of [addresses] is seen. */
  private suspend fun locate(addresses: List<String>, name: String): Map<String, Any?>? {
    if (!checkScanPermission()) throw BluetoothPermissionException()
    val adapter = adapterOf() ?: throw NoBluetoothException()
    if (!adapter.isEnabled) throw BluetoothOffException()
    val scanner = adapter.bluetoothLeScanner ?: throw NoBluetoothException()
    val matched = AtomicReference<BluetoothDevice?>()
    val companyIds = ConcurrentHashMap<String, Int>()
    val byName = ConcurrentHashMap<String, BluetoothDevice>()
    val callback = ScanResultCallback(addresses, matched, companyIds, this, name, byName)
    scanner.startScan(callback)
    try {
      withTimeoutOrNull(LOCATE_MS) {
        DelayAwaiter(async { while (matched.get() == null) delay(50) })()
      }
    } finally {
      scanner.stopScan(callback)
    }
    // A known address wins over a name match.
    val device = matched.get() ?: byName.values.firstOrNull()
    log('I', "locate: ${device?.address ?: "nothing found"}")
    return device?.let { mapOf("address" to it.address, "companyId" to companyIds[it.address]) }
  }

  internal suspend fun dialDevice(address: String, name: String, mode: String): Map<String, Any?> =
    dialMutex.withLock {
      if (!checkConnectPermission()) throw BluetoothPermissionException()
      val adapter = adapterOf() ?: throw NoBluetoothException()
      if (!adapter.isEnabled) throw BluetoothOffException()
      teardownLink()
      val device = try {
        adapter.getRemoteDevice(address)
      } catch (e: IllegalArgumentException) {
        log('W', "not a Bluetooth address: $address")
        throw BadAddressException(address)
      }
      val next = Link(name.ifEmpty { device.name ?: address })
      link = next
      log('I', "dialing ${next.label} ($address), mode $mode")
      try {
        next.gatt = device.connectGatt(context, false, next, BluetoothDevice.TRANSPORT_LE)
          ?: throw ConnectFailedException("no GATT client")
        dial(next.gatt!!, next, mode)
      } catch (e: Throwable) {
        log('W', "dial failed: ${e.message ?: e}")
        teardownLink()
        throw e
      }
    }

  private suspend fun dial(g: BluetoothGatt, l: Link, mode: String): Map<String, Any?> {
    withTimeoutOrNull(CONNECT_MS) { SignalAwaiter(l.connected)() }
      ?: throw ConnectFailedException("the radio did not answer")
    val agreed = ValueAwaiter(l.op(MTU) { g.requestMtu(MAX_MTU) })() as Int
    FlowAwaiter(l.op(DISCOVERY) { g.discoverServices() })()

    val kiss = g.getService(KISS_SERVICE)
    val uart = g.getService(UART_SERVICE)
    // Plain text needs Nordic UART; KISS and Automatic take the KISS service, else Nordic UART.
    val service = if (mode == "text") uart ?: throw NoTextServiceException()
                  else kiss ?: uart ?: throw NoSerialServiceException()
    val isKiss = service === kiss
    val fromRadio = service.getCharacteristic(if (isKiss) KISS_FROM_RADIO else UART_FROM_RADIO)
      ?: throw NoSerialServiceException()
    // A service without a writable characteristic towards the radio makes a receive-only link.
    val toRadio = service.getCharacteristic(if (isKiss) KISS_TO_RADIO else UART_TO_RADIO)?.takeIf(::writable)
    l.fromRadio = fromRadio.uuid
    subscribe(g, l, fromRadio)

    synchronized(this) {
      gatt = g
      mtu = agreed
      writeCharacteristic = toRadio
      receiveOnly = toRadio == null
      l.ready = true
    }
    val kind = if (isKiss) "kiss" else "text"
    log('I', "connected to ${l.label}: $kind, mtu $agreed${if (receiveOnly) ", receive only" else ""}")
    return mapOf("address" to g.device.address, "service" to kind, "mtu" to agreed, "receiveOnly" to receiveOnly)
  }

  /** Turns on notifications: locally, then in the characteristic's client configuration. */
  private suspend fun subscribe(g: BluetoothGatt, l: Link, characteristic: BluetoothGattCharacteristic) {
    if (!g.setCharacteristicNotification(characteristic, true)) throw SubscribeIgnoredException()
    val config = characteristic.getDescriptor(CLIENT_CONFIG) ?: return
    val answer = l.op(SUBSCRIBE) { writeDescriptor(g, config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
    withTimeoutOrNull(SUBSCRIBE_MS) { PulseAwaiter(answer)() } ?: throw SubscribeIgnoredException()
  }

  internal suspend fun writeBytes(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
    val l = link ?: throw NotConnectedException()
    TickAwaiter(l.op(WRITE) { write(gatt, characteristic, bytes) })()
    log('D', "tx ${bytes.size} bytes")
  }

  /** The control service is the first other service with a writable and a notifying characteristic:
    * its notifications are subscribed to, and its writable characteristic is returned. */
  internal suspend fun subscribeVendor(gatt: BluetoothGatt): BluetoothGattCharacteristic {
    val l = link ?: throw NotConnectedException()
    val control = gatt.services.firstOrNull { s ->
      s.uuid != KISS_SERVICE && s.uuid != UART_SERVICE &&
        s.characteristics.any(::writable) && s.characteristics.any(::notifies)
    } ?: throw NoVendorServiceException()
    subscribe(gatt, l, control.characteristics.first(::notifies))
    log('I', "control service ${control.uuid}")
    return control.characteristics.first(::writable).also { vendorCharacteristic = it }
  }

  internal suspend fun writeVendorBytes(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
    val l = link ?: throw NotConnectedException()
    ResultAwaiter(l.op(WRITE) { write(gatt, characteristic, bytes) })()
    log('I', "vendor write: ${bytes.size} bytes")
  }

  /** Closes the current link, dialing or dialed, without onClose. Returns whether there was one. */
  internal fun teardownLink(): Boolean {
    val old = synchronized(this) {
      val current = link
      link = null
      gatt = null
      mtu = DEFAULT_MTU
      receiveOnly = false
      writeCharacteristic = null
      vendorCharacteristic = null
      current
    } ?: return false
    // An operation still waiting fails; the link is cleared first, so the callbacks that
    // disconnect() may run are stale.
    old.pending?.completeExceptionally(NotConnectedException())
    old.gatt?.disconnect()
    old.gatt?.close()
    return true
  }

  /** A link was lost: closes it and tells JS, once. */
  internal fun closeLink(reason: String) {
    if (!teardownLink()) return
    log('I', "link closed: $reason")
    sendEvent("onClose", mapOf("reason" to reason))
  }

  @Suppress("DEPRECATION")
  private fun write(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray): Boolean {
    val type = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
      BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return gatt.writeCharacteristic(characteristic, bytes, type) == BluetoothStatusCodes.SUCCESS
    characteristic.writeType = type
    characteristic.value = bytes
    return gatt.writeCharacteristic(characteristic)
  }

  @Suppress("DEPRECATION")
  private fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
    descriptor.value = value
    return gatt.writeDescriptor(descriptor)
  }

  /** The callbacks of one link; each completes the operation in flight (GATT runs one at a time). */
  private inner class Link(val label: String) : BluetoothGattCallback() {
    var gatt: BluetoothGatt? = null
    val connected = CompletableDeferred<Unit>()
    @Volatile var pending: CompletableDeferred<Any?>? = null
    @Volatile private var pendingKind = ""
    /** Why the link went down while dialing; later operations fail with it. */
    @Volatile private var lost: Exception? = null
    @Volatile var ready = false
    @Volatile var fromRadio: UUID? = null

    /** Starts an operation whose callback is of [kind]; a refused start fails it at once. */
    fun op(kind: String, start: () -> Boolean): CompletableDeferred<Any?> {
      val answer = CompletableDeferred<Any?>()
      pendingKind = kind
      pending = answer
      val down = lost
      if (down != null) answer.completeExceptionally(down)
      else if (!start()) answer.completeExceptionally(GattFailedException(kind, BluetoothGatt.GATT_FAILURE))
      return answer
    }

    private fun settle(kind: String, status: Int, value: Any? = Unit) {
      val answer = pending ?: return
      if (link !== this || kind != pendingKind) return
      when (status) {
        BluetoothGatt.GATT_SUCCESS -> answer.complete(value)
        BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ->
          answer.completeExceptionally(PairingNeededException(label))
        else -> answer.completeExceptionally(GattFailedException(kind, status))
      }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      if (link !== this) return
      when {
        newState == BluetoothProfile.STATE_CONNECTED -> connected.complete(Unit)
        newState != BluetoothProfile.STATE_DISCONNECTED -> {}
        !connected.isCompleted -> connected.completeExceptionally(ConnectFailedException("status $status"))
        !ready -> RadioHungUpException().let { lost = it; pending?.completeExceptionally(it) }
        else -> closeLink("link lost (status $status)")
      }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
      // A refused exchange leaves the default MTU.
      settle(MTU, BluetoothGatt.GATT_SUCCESS, if (status == BluetoothGatt.GATT_SUCCESS) mtu else DEFAULT_MTU)

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = settle(DISCOVERY, status)

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
      settle(SUBSCRIBE, status)

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
      settle(WRITE, status)

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
      if (link !== this) return
      val event = if (characteristic.uuid == fromRadio) "onData" else "onVendorData"
      log('D', "rx ${value.size} bytes ($event)")
      sendEvent(event, mapOf("data" to Base64.encodeToString(value, Base64.NO_WRAP)))
    }

    // Before Android 13 the value is on the characteristic.
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
      onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
  }

  override fun definition() = ModuleDefinition {
    Name("AprsBle")
    Events("onDevice", "onData", "onVendorData", "onClose")

    AsyncFunction("startScan") Coroutine { -> StartScanCoroutine(this@AprsBleModule).run() }

    AsyncFunction("stopScan") Coroutine { -> StopScanCoroutine(this@AprsBleModule).run() }

    AsyncFunction("locate") Coroutine { addresses: List<String>, name: String -> locate(addresses, name) }

    AsyncFunction("connect") Coroutine { address: String, name: String, mode: String ->
      ConnectCoroutine(this@AprsBleModule).run(arrayOf(address, name, mode))
    }

    AsyncFunction("connectAddress") Coroutine { address: String, mode: String ->
      ConnectAddressCoroutine(this@AprsBleModule).run(arrayOf(address, mode))
    }

    AsyncFunction("write") Coroutine { base64: String -> WriteCharacteristicCoroutine(this@AprsBleModule)(base64) }

    AsyncFunction("vendorWrite") Coroutine { base64: String ->
      VendorWriteCoroutine(this@AprsBleModule)(base64)
    }

    AsyncFunction("disconnect") Coroutine { -> DisconnectCoroutine(this@AprsBleModule)() }

    Function("readLog") {
      logger.init(appContext.reactContext)
      return@Function logger.snapshot()
    }

    OnCreate {
      logger.init(appContext.reactContext)
      log('I', "module started")
    }

    OnDestroy {
      adapterOf()?.bluetoothLeScanner?.let(::stopScanIfRunningFrom)
      teardownLink()
    }
  }

  private companion object {
    val logger = LogFile.getOrCreate("ble", 2000)
    val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    // The BLE KISS TNC service: the phone writes KISS to the radio on 0002, the radio notifies on 0003.
    val KISS_SERVICE: UUID = UUID.fromString("00000001-ba2a-46c9-ae49-01b0961f68bb")
    val KISS_TO_RADIO: UUID = UUID.fromString("00000002-ba2a-46c9-ae49-01b0961f68bb")
    val KISS_FROM_RADIO: UUID = UUID.fromString("00000003-ba2a-46c9-ae49-01b0961f68bb")
    // The Nordic UART service: the phone writes on RX (0002), the radio notifies on TX (0003).
    val UART_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val UART_TO_RADIO: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val UART_FROM_RADIO: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val DEFAULT_MTU = 23
    const val MAX_MTU = 517
    const val CONNECT_MS = 20_000L
    const val SUBSCRIBE_MS = 5_000L
    const val LOCATE_MS = 3_000L

    const val MTU = "MTU exchange"
    const val DISCOVERY = "service discovery"
    const val SUBSCRIBE = "subscribe"
    const val WRITE = "write"

    fun writable(c: BluetoothGattCharacteristic) = c.properties and
      (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

    fun notifies(c: BluetoothGattCharacteristic) = c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
  }
}
