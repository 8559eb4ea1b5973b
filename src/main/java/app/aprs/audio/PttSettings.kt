package app.aprs.audio

/** Serial PTT: the USB-serial adapter's ids, keyed on RTS or else DTR. */
internal data class PttSettings(
    val vendorId: Int,
    val productId: Int,
    val useRts: Boolean,
)
