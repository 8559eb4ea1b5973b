package app.aprs.audio

/**
 * CM108-style USB sound cards that key a transmitter from a GPIO line:
 * which devices qualify, which one to use, and the HID report that sets the
 * pin. Pure logic with no USB stack.
 */
object Cm108Devices {
    /**
     * Does this device look like a CM108-style interface? Vendor `0x0d8c`
     * is matched as a family, the `0x1209:0x7388` card exactly.
     */
    fun isCm108Device(vendorId: Int, productId: Int): Boolean = when {
        // Any product id under this vendor qualifies.
        vendorId == 0x0d8c -> true
        vendorId == 0x1209 && productId == 0x7388 -> true
        else -> false
    }

    /**
     * Pick the USB device that keys the transmitter, out of everything
     * currently plugged in.
     *
     * With a saved keyer, the device is the one that was chosen: same
     * vendor/product, and among several identical interfaces the same port
     * ([Device.path]) when it is still there, else the first such. With no
     * keyer, auto picks when exactly one CM108-style card is attached and
     * otherwise picks nothing. When nothing qualifies, the reason goes to
     * [why] and the result is null.
     */
    fun selectDevice(
        devices: List<Device>,
        keyerVendorId: Int,
        keyerProductId: Int,
        path: String,
        why: (String) -> Unit,
    ): Device? {
        val cm108 = devices.filter { isCm108Device(it.vendorId, it.productId) }
        // A vendor id of 0 or below means no keyer is saved, so auto selection applies.
        return if (keyerVendorId > 0) {
            val matches = cm108.filter {
                it.vendorId == keyerVendorId && it.productId == keyerProductId
            }
            if (matches.isEmpty()) {
                why("the CM108 device chosen to key the transmitter (" +
                    describeDevice("", keyerVendorId, keyerProductId) + ") is not plugged in")
                null
            } else {
                // Prefers the saved port, but falls back to the first identical card so a card
                // moved to another port still keys.
                matches.firstOrNull { it.path == path } ?: matches.first()
            }
        } else {
            when {
                cm108.isEmpty() -> {
                    why("no CM108-style USB sound card is plugged in to key the transmitter")
                    null
                }
                // With several cards attached, nothing is picked rather than guessing.
                cm108.size != 1 -> {
                    why("several CM108-style USB sound cards are plugged in: " +
                            "choose the one that keys this radio")
                    null
                }
                else -> cm108.first()
            }
        }
    }

    /** The device's name, or a generic one, with its vendor and product ids in hex. */
    fun describeDevice(name: String, vendorId: Int, productId: Int): String {
        // Lower-case hex padded to four digits, so 0x0d8c gives "0d8c". Longer ids are not cut.
        val hex = { id: Int -> id.toString(16).padStart(4, '0') }
        val label = name.trim().ifEmpty { "USB sound card" }
        return label + " (" + hex(vendorId) + ":" + hex(productId) + ")"
    }

    /** The GPIO pin to use: 1 to 4, else 3. */
    fun clampGpio(gpioPin: Int): Int = if (gpioPin in 1..4) gpioPin else 3

    /** One USB device that looks like it could key the transmitter. */
    data class Device(
        /** Name that tells two identical cards apart. */
        val path: String,
        val vendorId: Int,
        val productId: Int,
        /** Sound-card name, empty when the interface did not report one. */
        val name: String,
    )

    /**
     * Build the four-byte HID report for [gpioPin] (clamped to 1..4): the
     * pin's bit goes in the third byte always, and in the second byte only
     * when [keyed].
     */
    fun buildHidReport(gpioPin: Int, keyed: Boolean): ByteArray {
        /**
         * Pin 1 gives 0x01 and pin 3 gives 0x04. Keyed pin 3 is 00 04 04 00, and unkeyed it is 00
         * 00 04 00.
         */
        val shift = 1.shl((gpioPin.coerceIn(1, 4)) - 1)
        return byteArrayOf(0x00, if (keyed) shift.toByte() else 0x00, shift.toByte(), 0x00)
    }
}
