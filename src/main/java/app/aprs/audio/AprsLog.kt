package app.aprs.audio

import android.media.AudioDeviceInfo
import app.bluetooth2.LogFile

/**
 * The audio-modem diagnostics log, kept in a [LogFile] and mirrored to {@link android.util.Log}.
 */
object AprsLog {

    /** The backing log file, holding at most 2000 lines. */
    private val logger = LogFile.getOrCreate("audio-modem", 2000)

    /** The local-clock stamp each line carries. */
    private val timeFormat: java.text.SimpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US)

    /**
     * A copy of the current lines, at most 2000.
     */
    val logEntries: List<String>
        get() = logger.snapshot()

    /** Start the log file. */
    fun start(context: android.content.Context) {
        logger.init(context)
    }

    /**
     * 'W' logs at WARN; every other severity logs at INFO.
     */
    fun log(severity: Char, tag: String, message: String) {
        android.util.Log.println(
            if (severity == 'W') android.util.Log.WARN else android.util.Log.INFO,
            tag,
            message,
        )
        // SimpleDateFormat is not thread-safe, so formatting happens inside the same lock that
        // orders writes to the file.
        synchronized(logger) {
            logger.write("${timeFormat.format(java.util.Date())} $severity $message")
        }
    }

    /**
     * Name an audio device: its type, then its [AudioDeviceInfo.getProductName] in quotes when it has one.
     */
    fun describe(device: AudioDeviceInfo): String {
        // A null or blank product name leaves the bare type label.
        val product = (device.productName?.toString()?.trim() ?: "")
        val label = describeDeviceType(device.type)
        return if (product.isEmpty()) label else "$label \"$product\""
    }

    /** Human name for an [AudioDeviceInfo] type. */
    fun describeDeviceType(type: Int): String = when (type) {
        // The numbers in the labels are the platform's values for these constants; unlisted types
        // fall back to the same "type N" form.
        AudioDeviceInfo.TYPE_UNKNOWN -> "Automatic"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth audio (type 8)"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth headset (type 7)"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece (type 1)"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Phone microphone (type 15)"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Phone speaker (type 2)"
        AudioDeviceInfo.TYPE_DOCK -> "Dock (type 13)"
        AudioDeviceInfo.TYPE_LINE_ANALOG -> "Line in (type 5)"
        AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Digital line (type 6)"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB accessory (type 12)"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB audio (type 11)"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB headset (type 22)"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Headphone socket (type 4)"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headset socket (type 3)"
        AudioDeviceInfo.TYPE_AUX_LINE -> "Aux (type 19)"
        else -> "type $type"
    }

}
