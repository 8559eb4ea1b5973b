package app.aprs.audio

import android.content.Context
import android.hardware.usb.UsbManager
import expo.modules.aprsaudiomodem.Cm108PermissionOptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Collections

/** Android side of the audio modem. */
class AprsAudioModule :
    Module() {

    /**
     * Throws once the React context is gone, so every call below fails fast instead of using a
     * stale context.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext)

    /** The phone's modem. */
    private val modem: AprsAudioModem get() = AprsAudioTransport.current(context)

    /**
     * Read from the current modem on each access, never cached.
     */
    private val sampleRate: Int get() = modem.sampleRate

    /** Serialises work that goes through the modem's port. */
    private val modemLock = Mutex()

    /**
     * USB devices ("name#id") whose permission request was denied. They are not asked about again unless the caller
     * passes ask=true; a later grant removes them.
     */
    private val permissionPrompted = Collections.synchronizedSet(HashSet<String>())

    override fun definition() = ModuleDefinition {

        // -- CM108 PTT keys: USB HID, not serial ----------------------------------------------------------------------

        AsyncFunction("requestCm108PttPermission") Coroutine { opts: Cm108PermissionOptions ->
            val ctx = context
            val settings = Cm108PttSettings(3, opts.vendorId, opts.productId, opts.path)
            val usb = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
            val device = Cm108Ptt.findPttDevice(ctx, settings)
            // The key includes the device id as well as its name, so a remembered denial applies
            // to that exact device entry only.
            val key = device?.let { "${it.deviceName}#${it.deviceId}" }
            // Nothing to ask for: no USB service, no device, or permission already held.
            if (usb == null || device == null || key == null || usb.hasPermission(device)) return@Coroutine true
            // Without ask, a device denied before returns false at once and no prompt is shown.
            if (!opts.ask && key in permissionPrompted) return@Coroutine false
            val granted = Cm108Ptt.requestPermission(ctx, settings)
            // A grant clears the remembered denial and a denial records it, so the set holds only
            // devices last refused.
            if (granted) permissionPrompted.remove(key) else permissionPrompted.add(key)
            return@Coroutine granted
        }

        // -- Port actions ----------------------------------------------------------------------------------------------

        AsyncFunction("connectPort") Coroutine { terminalId: Int ->
            withContext(Dispatchers.IO) {
                // Rejects the call before the port is touched when the modem is stopped.
                if (!modem.isRunning) throw ModemOffException()
                modem.connectPort(terminalId, sampleRate)
            }
        }

        // The lock is taken before moving to the IO dispatcher, so waiting callers suspend rather
        // than hold an IO thread; sends never overlap.
        AsyncFunction("transmitText") Coroutine { text: String ->
            modemLock.withLock {
                withContext(Dispatchers.IO) { modem.sendText(text) }
            }
        }
    }
}
