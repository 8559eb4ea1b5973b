/*
 * Holds the GPIO pin, USB ids and device path that pick and key the CM108 PTT device.
 */
package app.aprs.audio

internal data class Cm108PttSettings(
    val pin: Int,
    val vendorId: Int,
    val productId: Int,
    /** USB device path. */
    val path: String,
)
