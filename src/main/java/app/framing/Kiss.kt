package app.framing

// Minimal KISS (keep-it-simple-stupid) framing for data frames.
object Kiss {
    private const val FEND = 0xC0   // frame delimiter
    private const val FESC = 0xDB   // escape
    private const val TFEND = 0xDC  // escaped FEND
    private const val TFESC = 0xDD  // escaped FESC

    /**
     * Encode [data] as one KISS frame: `FEND cmd data FEND`. The command byte packs the
     * TNC port (high nibble) and the frame command (low nibble); [command]/[port] default
     * to "data" (0x00) on port 0.
     * Any occurrence of FEND/FESC inside [data] is byte-stuffed.
     */
    fun encodeFrame(data: ByteArray, command: Int = 0, port: Int = 0): ByteArray {
        val out = ArrayList<Byte>(data.size + 4)
        out.add(FEND.toByte())
        // Port and command keep only 4 bits each, so port 1 with command 0 gives 0x10.
        out.add((((port and 0x0F) shl 4) or (command and 0x0F)).toByte())
        for (b in data) when (b.toInt() and 0xFF) {
            FEND -> { out.add(FESC.toByte()); out.add(TFEND.toByte()) }
            FESC -> { out.add(FESC.toByte()); out.add(TFESC.toByte()) }
            else -> out.add(b)
        }
        out.add(FEND.toByte())
        return out.toByteArray()
    }

    /** One decoded KISS frame: the TNC [port], the frame [command], and its [data] payload. */
    data class Frame(val port: Int, val command: Int, val data: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is Frame && port == other.port && command == other.command && data.contentEquals(other.data)
        /**
         * Hashes array content, matching equals.
         */
        override fun hashCode(): Int = (port * 31 + command) * 31 + data.contentHashCode()
    }

    /**
     * Streaming KISS decoder: [feed] consumes raw serial bytes and returns every complete
     * frame they finish (partial frames carry across calls).
     */
    class Decoder {
        private var buffer = ByteArray(4096)
        private var length = 0
        private var inFrame = false
        private var escaped = false

        /**
         * Reads only the first count bytes of chunk.
         */
        fun feed(chunk: ByteArray, count: Int): List<Frame> {
            val out = ArrayList<Frame>()
            for (i in 0 until count) {
                val b = chunk[i].toInt() and 0xFF
                when {
                    b == FEND -> {
                        // FEND both ends one frame and starts the next, and back-to-back FENDs
                        // yield no empty frame.
                        if (inFrame && length > 0) toFrame()?.let { out.add(it) }
                        length = 0
                        inFrame = true
                        escaped = false
                    }
                    // This also discards the rest of a frame dropped by reset until the next FEND.
                    !inFrame -> Unit  // discard bytes before the first FEND
                    escaped -> {
                        escaped = false
                        when (b) {
                            TFEND -> append(FEND)
                            TFESC -> append(FESC)
                            else -> reset() // invalid escape — drop the frame
                        }
                    }
                    // The byte after FESC is read as TFEND or TFESC.
                    b == FESC -> escaped = true
                    else -> append(b)
                }
            }
            return out
        }

        fun reset() {
            length = 0
            inFrame = false
            escaped = false
        }

        private fun append(b: Int) {
            // A frame over 4096 bytes, command byte included, is dropped whole rather than cut
            // short.
            if (length >= buffer.size) { reset(); return } // guard against runaway frames
            buffer[length++] = b.toByte()
        }

        // First unescaped byte is the command byte; the rest is the payload.
        private fun toFrame(): Frame? {
            // A lone command byte gives a frame with empty data.
            if (length == 0) return null
            val cmd = buffer[0].toInt() and 0xFF
            return Frame((cmd shr 4) and 0x0F, cmd and 0x0F, buffer.copyOfRange(1, length))
        }
    }
}
