package aprs.usb

import android.util.Log
import app.bluetooth2.LogFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The USB serial module's journal, kept in a [LogFile] and mirrored to [Log]. */
object UsbLog {
  private val logger = LogFile.getOrCreate("usb-serial", 2000)

  /** SimpleDateFormat is not thread-safe, so it is only used while holding the lock on logger. */
  private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

  fun log(priority: Char, line: String) {
    Log.println(
      when (priority) {
        'D' -> Log.DEBUG
        'W' -> Log.WARN
        else -> Log.INFO
      },
      "AprsUsbSerial",
      line,
    )
    synchronized(logger) {
      logger.write("${timestampFormat.format(Date())} $priority $line")
    }
  }

  /** The log file, to be given a context. */
  fun store() = logger

  fun read() = logger.snapshot()

  /** Hex dump of at most 64 bytes, e.g. [1, -1] gives "01 ff"; longer input ends with " …". */
  fun hex(data: ByteArray) =
    data.take(64).joinToString(" ") { "%02x".format(it) } + if (data.size > 64) " …" else ""

  /** A USB vendor or product id as four hex digits, e.g. 1027 gives "0x0403". */
  fun formatId(id: Int) = "0x" + id.toString(16).padStart(4, '0')
}
