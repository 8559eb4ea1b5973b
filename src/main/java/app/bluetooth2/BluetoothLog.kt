/*
 * Sends each log line to logcat and to a bounded shared log buffer, and formats byte dumps and
 * bond states for those lines.
 */
package app.bluetooth2

import android.bluetooth.BluetoothDevice
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BluetoothLog {
    val logger = LogFile.getOrCreate("bt-classic", 2000)
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun log(priority: Char, line: String) {
        Log.println(
            when (priority) {
                'D' -> Log.DEBUG
                'W' -> Log.WARN
                else -> Log.INFO
            },
            "AprsBtClassic",
            line,
        )
        // SimpleDateFormat is not thread-safe, so the timestamp is formatted under the logger
        // lock.
        synchronized(logger) {
            logger.write("${timestampFormat.format(Date())} $priority $line")
        }
    }

    fun logs() =
        logger.snapshot()

    /**
     * Shows at most 64 bytes as hex; 70 bytes gives 64 pairs and a trailing ellipsis.
     */
    fun formatBytes(data: ByteArray) =
        data.take(64).joinToString(" ", transform = { "%02x".format(it) }) +
                if (data.size > 64) " …" else ""

    fun bondStateName(state: Int) =
        when (state) {
            BluetoothDevice.BOND_BONDED -> "bonded"
            BluetoothDevice.BOND_BONDING -> "bonding"
            else -> "none"
        }
}
