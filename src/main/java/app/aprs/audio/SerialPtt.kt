package app.aprs.audio

import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

/** [PttLine] that keys the RTS or DTR line of a USB-serial port. */
class SerialPtt(private val port: UsbSerialPort, useRts: Boolean) : PttLine {

    private val useRts: Boolean? = useRts

    /**
     * useRts is only ever set from the non-null constructor argument, so the !! cannot throw here.
     */
    override val name: String
        get() = if (useRts!!) "RTS" else "DTR"

    override fun setKeyed(keyed: Boolean) {
        if (useRts!!) port.setRTS(keyed) else port.setDTR(keyed)
    }

    /**
     * A failed close is logged and swallowed, so closing never throws to the caller.
     */
    override fun close() {
        try {
            port.close()
        } catch (e: IOException) {
            Log.w(TAG, "could not close the PTT port: ${e.message}")
        }
    }

    companion object {
        /** Log tag for PTT messages. */
        const val TAG = "AprsAudioPtt"
    }
}
