package app.aprs.audio

import java.io.IOException

/** Sends HID output reports to a USB device, as [Cm108GpioPtt] needs them. */
internal interface HidTransport {
    @Throws(IOException::class)
    fun write(report: ByteArray)

    fun close()
}
