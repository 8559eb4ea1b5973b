package app.aprs.audio

/** Keys the transmitter for at most [setKeyed]'s maxKeyMillis at a time; [PttController] is one. */
interface PttKeyer {
    fun setKeyed(keyed: Boolean, maxKeyMillis: Long)

    fun close()
}
