package app.framing

/** Prefilter: cheap test for "this byte run is plausibly an AX.25 frame". */
object FrameDetector {
    /** A callsign chunk: 6 shifted ASCII bytes (upper-case letters, digits or space padding, not all spaces), low bit clear. */
    private fun looksLikeChunk(bytes: ByteArray, offset: Int): Boolean {
        var spaces = 0
        for (i in 0 until 6) {
            val raw = bytes[offset + i].toInt() and 0xFF
            // Low bit set only on the SSID byte, where it is the extension bit.
            if (raw and 0x01 != 0) return false
            val c = raw ushr 1
            val ok = c == ' '.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code
            if (!ok) return false
            if (c == ' '.code) spaces++
        }
        // An all-space callsign is rejected.
        return spaces != 6
    }

    /** True if the bytes contain a complete address field (>=2 callsigns) ending before the frame end. */
    fun containsFrame(frame: ByteArray, length: Int): Boolean {
        // Two 7-byte addresses plus at least one byte after them.
        if (length < 15) return false
        var offset = 0
        var chunks = 0
        var end = offset + 7
        while (end <= length) {
            if (!looksLikeChunk(frame, offset)) return false
            chunks++
            offset += 6
            // offset now points at the SSID byte; its extension bit marks the last address.
            val extension = frame[offset].toInt() and 0x01 != 0
            if (extension) {
                // A bounded field (at most 10 addresses) that has reached its end bit.
                return chunks >= 2 && end < length
            }
            // More than 10 addresses without an end bit is rejected.
            if (chunks >= 10) return false
            offset = end
            end = offset + 7
        }
        return false
    }
}
