package app.framing

/** CRC-16/X-25, the AX.25 checksum. Init 0xFFFF, reflected, final complement, sent LSB first. */
object CrcChecker {
    /** A frame is CRC-valid if recomputing over the payload matches the trailing FCS bytes. */
    fun hasValidCrc(frameWithFcs: ByteArray, length: Int): Boolean {
        // Needs at least one payload byte plus the two FCS bytes.
        if (length < 3) return false
        val payloadLength = length - 2
        val sent = crc16(frameWithFcs, payloadLength)
        // The FCS is stored low byte first.
        return frameWithFcs[payloadLength] == lowByte(sent)
            && frameWithFcs[length - 1] == highByte(sent)
    }

    fun crc16(data: ByteArray, length: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in 0 until length) {
            var byte = data[i].toInt() and 0xFF
            for (bit in 0 until 8) {
                val mix = (crc xor byte) and 0x01
                crc = crc ushr 1
                // 0x8408 is the CCITT polynomial 0x1021, bit-reversed for LSB-first processing.
                if (mix != 0) crc = crc xor 0x8408
                byte = byte ushr 1
            }
        }
        // inv() sets the upper bits of the Int; the mask keeps 16 bits.
        return crc.inv() and 0xFFFF
    }

    fun lowByte(value: Int): Byte = (value and 0xFF).toByte()
    fun highByte(value: Int): Byte = ((value ushr 8) and 0xFF).toByte()
}
