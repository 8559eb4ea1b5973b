package app.aprs.audio

import java.io.IOException

/**
 * PTT through a CM108 GPIO pin. Keying sends the HID report for the pin;
 * closing unkeys and then releases the transport.
 */
internal class Cm108GpioPtt(
    private val transport: HidTransport,
    gpioPin: Int,
) : PttLine {
    /**
     * Clamped once, so 0 or 7 becomes pin 3. The name shows the clamped pin.
     */
    private val gpioPin: Int = Cm108Devices.clampGpio(gpioPin)

    override val name: String = "CM108 GPIO" + this.gpioPin

    override fun setKeyed(keyed: Boolean) {
        transport.write(Cm108Devices.buildHidReport(gpioPin, keyed))
    }

    /** Unkey, then release the transport, even when the unkey report fails. */
    override fun close() {
        try {
            // Only an IOException is swallowed here, so the transport is still closed after a
            // failed unkey.
            transport.write(Cm108Devices.buildHidReport(gpioPin, false))
        } catch (error: IOException) {
            // The close below is still owed.
        }
        transport.close()
    }
}
