package app.framing

// HDLC framing: CRC-16 + HDLC bit-stuffing + NRZI encoding into a bit stream,
// with an optional FEC block encoding of the stuffed frames.
class HdlcEncoder {
    /**
     * Encode several payloads into ONE continuous burst: a leading flag run,
     * each payload as its own bit-stuffed + CRC'd frame separated by a single
     * HDLC flag, then a trailing flag run. The whole burst is NRZI-encoded
     * against one bit position `bitPos[]` / transition level `last`, so the state
     * threads through the frames in order.
     *
     * fecLevel == 0 → the plain path (bit-stuffed-and-CRC'd frames back-to-back,
     * one flag between, leading/trailing flag runs). fecLevel > 0 → FEC blocks
     * via [encodeFec]: each block is the selected code's 64-bit sync word
     * followed by the encoded stuffed frame as bytes, with one code chosen by
     * [FrameCodec.selectCode] for the longest stuffed frame. If no code fits,
     * the plain encoding is used instead.
     */
    fun encodePayloads(payloads: List<ByteArray>, leadingFlags: Int, trailingFlags: Int, fecLevel: Int): BooleanArray {
        // With no payloads nothing is sent at all, not even flags.
        if (payloads.isEmpty()) return BooleanArray(0)
        // A null result means no code fits, so the plain frames below are used instead.
        if (fecLevel > 0) encodeFec(payloads, leadingFlags, trailingFlags, fecLevel)?.let { return it }
        val frames = payloads.map { p ->
            val crc = CrcChecker.crc16(p)
            val withCrc = ByteArray(p.size + 2)
            p.copyInto(withCrc)
            // The CRC is appended low byte first.
            withCrc[p.size] = CrcChecker.lowByte(crc)
            withCrc[p.size + 1] = CrcChecker.highByte(crc)
            withCrc
        }
        // At least one flag always opens and closes the burst, even if zero or a negative count is
        // asked for.
        val leading = leadingFlags.coerceAtLeast(1)
        val trailing = trailingFlags.coerceAtLeast(1)
        // Stuffing adds at most one bit per five, so a byte needs at most 48/5 = 9.6 bits. For
        // example, 2 leading and 2 trailing flags around three 10-byte frames give (2+2+2)*8 +
        // 30*48/5 + 8 = 344 bits.
        val headroom = (leading + trailing + (frames.size - 1)) * 8 + frames.sumOf { it.size } * 48 / 5 + 8
        val bits = BooleanArray(headroom)
        val bitPos = intArrayOf(0)
        // NRZI keeps the level for a 1 bit and toggles it for a 0 bit. The line starts at level
        // true.
        var last = true
        fun writeByte(value: Int) {
            for (i in 0 until 8) {
                val bit = (value ushr i) and 1 == 1
                bits[bitPos[0]++] = if (bit) last else run { last = !last; last }
            }
        }
        fun writeBit(bit: Boolean) {
            bits[bitPos[0]++] = if (bit) last else run { last = !last; last }
        }
        // Flags skip stuffing, so their six ones stay unique on the line.
        repeat(leading) { writeByte(0x7E) }
        frames.forEachIndexed { index, frame ->
            if (index > 0) writeByte(0x7E)          // single flag between bit-stuffed frames
            // The run of ones restarts per frame, because flag bits are not counted.
            var ones = 0
            frame.forEach { b ->
                val value = b.toInt() and 0xFF
                for (i in 0 until 8) {
                    val bit = (value ushr i) and 1 == 1
                    writeBit(bit)
                    if (bit) {
                        ones++
                        if (ones == 5) {
                            writeBit(false)
                            ones = 0
                        }
                    } else ones = 0
                }
            }
        }
        repeat(trailing) { writeByte(0x7E) }
        // Trims the unused headroom.
        return bits.copyOf(bitPos[0])
    }

    // FEC block encode. Each payload becomes its own flag-delimited, bit-stuffed
    // + CRC'd frame; one code is chosen for the longest of them (in whole bytes).
    // The burst is a leading flag run, then per frame the code's 64-bit sync word
    // and the encoded frame bytes, then a trailing flag run of at least two
    // flags, all NRZI-encoded.
    // Returns null if no code fits — caller falls back to the plain path.
    private fun encodeFec(payloads: List<ByteArray>, leadingFlags: Int, trailingFlags: Int, fecLevel: Int): BooleanArray? {
        // stuffedBytes = a stuffed frame rounded up to whole bytes; the code must carry
        // the longest one.
        val stuffed = payloads.map { stuffFrame(it) }
        // Rounds stuffed bits up to bytes, so 83 bits need 11 bytes.
        val maxStuffedBytes = stuffed.maxOf { (it.size + 7) / 8 }
        val code = FrameCodec.selectCode(maxStuffedBytes, fecLevel) ?: return null
        val k = code.length
        val leading = leadingFlags.coerceAtLeast(1)
        // This path always ends with at least two flags.
        val trailing = trailingFlags.coerceAtLeast(2)

        // Room for the flag runs plus, per frame, the sync word and k bytes;
        // the bitstream is trimmed to the written length below.
        val bits = BooleanArray(((leading + trailing) * 8) + stuffed.size * (k * 8 + 64))
        val bitPos = intArrayOf(0)
        var last = true

        fun writeNrzi(bit: Boolean) { if (bit) bits[bitPos[0]++] = last else { last = !last; bits[bitPos[0]++] = last } }
        fun writeByte(value: Int) { for (i in 0 until 8) writeNrzi(((value ushr i) and 1) == 1) }

        repeat(leading) { writeByte(0x7E) }
        stuffed.forEach { frame ->
            // Sync word, least significant bit first.
            for (i in 0 until 64) writeNrzi(((code.pattern ushr i) and 1L) == 1L)
            // The stuffed frame, with its own flags, is encoded from its exact bit count.
            val codeword = FrameCodec.encodeBits(frame, frame.size, code)
            for (b in codeword) writeByte(b.toInt() and 0xFF)
        }
        repeat(trailing) { writeByte(0x7E) }
        return bits.copyOf(bitPos[0])
    }

    // Build one HDLC-stuffed + CRC'd frame [0x7E stuffed(data+crc) 0x7E]
    // as a boolean array, not NRZI-encoded.
    private fun stuffFrame(payload: ByteArray): BooleanArray {
        val crc = CrcChecker.crc16(payload)
        val withCrc = ByteArray(payload.size + 2)
        payload.copyInto(withCrc)
        withCrc[payload.size] = CrcChecker.lowByte(crc)
        withCrc[payload.size + 1] = CrcChecker.highByte(crc)
        val n = withCrc.size
        // Two flags take 16 bits, leaving 8 bits of slack. For example, a 12-byte frame reserves
        // 12*48/5 + 24 = 139 bits.
        val bits = BooleanArray(n * 48 / 5 + 24)
        var pos = 0
        var ones = 0
        // The opening flag is written raw and does not count toward the run of ones.
        for (i in 0 until 8) bits[pos++] = ((0x7E ushr i) and 1) == 1
        for (b in 0 until n) {
            val value = withCrc[b].toInt() and 0xFF
            for (i in 0 until 8) {
                val bit = (value ushr i) and 1 == 1
                bits[pos++] = bit
                if (bit) {
                    ones++
                    if (ones == 5) { bits[pos++] = false; ones = 0 }
                } else ones = 0
            }
        }
        for (i in 0 until 8) bits[pos++] = ((0x7E ushr i) and 1) == 1
        return bits.copyOf(pos)
    }

}
