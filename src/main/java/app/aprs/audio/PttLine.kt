package app.aprs.audio

import java.io.IOException

/** The I/O line that keys the transmitter: a serial control line or a CM108 GPIO pin. */
interface PttLine {
    /** Short name for the log, such as "RTS" or "CM108 GPIO3". */
    val name: String

    @Throws(IOException::class)
    fun setKeyed(keyed: Boolean)

    fun close()
}
