/*
 * Builds and parses Reed-Solomon blocks whose data area carries a flag-delimited bit stream.
 * selectCode picks a block shape from the table. encodeBits packs bits LSB-first, pads the data
 * area and appends parity from a codec shared per parity length. decodeBits scans corrected data
 * bytes for a delimited frame and checks its CRC. findCodeByPattern maps a received 64-bit word
 * back to a table entry by near match.
 */
package app.framing

object FrameCodec {
    /**
     * One block shape: length total bytes, of which dataLength carry data; pattern is the word
     * findCodeByPattern compares against.
     */
    class CodeSpec(
        private val index: Int,
        val pattern: Long,
        val length: Int,
        val dataLength: Int,
    ) {
        /**
         * Every table entry yields 16, 32 or 64, the values in eccLengths; for example,
         * RS(255,223) gives 32.
         */
        val eccLength: Int
            get() = length - dataLength

        override fun toString() = "RS($length,$dataLength)"
    }

    /**
     * Order matters, because findCodeByPattern returns the first entry in range.
     */
    private val codeSpecs = listOf(
        CodeSpec(1, -5238328620835721410L, 255, 239),
        CodeSpec(2, 2810070958596722654L, 144, 128),
        CodeSpec(3, -4045352829276540770L, 80, 64),
        CodeSpec(4, -8140979031113309970L, 48, 32),
        CodeSpec(5, 7937043602897854382L, 255, 223),
        CodeSpec(6, -30156978397577394L, 160, 128),
        CodeSpec(7, 2213442035150077966L, 96, 64),
        CodeSpec(8, -2596208923942119562L, 64, 32),
        CodeSpec(9, 4240996753579321398L, 255, 191),
        CodeSpec(10, -6095099370943706922L, 192, 128),
        CodeSpec(11, 5353300858910324630L, 128, 64),
    )

    private val eccLengths = listOf(16, 32, 64)
    /**
     * Keyed by parity length only, so entries with equal eccLength, such as RS(255,239) and
     * RS(48,32), share one codec.
     */
    private val codecCache = HashMap<Int, ReedSolomonCodec>()

    fun selectCode(minDataLength: Int, maxEccLength: Int): CodeSpec? {
        // Entries of eccLengths are compared with eccLength, so the longest allowed parity is
        // tried first, and within it the shortest block whose data fits. For example,
        // minDataLength 100 and maxEccLength 64 give RS(192,128).
        for (targetEccLength in eccLengths.filter { it <= maxEccLength }.sortedDescending()) {
            val candidate = codeSpecs
                .filter { it.eccLength == targetEccLength && it.dataLength >= minDataLength }
                .minByOrNull { it.length }
            if (candidate != null) return candidate
        }
        // Null when no entry has room: for example, minDataLength 240 exceeds the largest
        // dataLength, 239.
        return null
    }

    fun encodeBits(bits: BooleanArray, bitCount: Int, code: CodeSpec): ByteArray {
        val block = ByteArray(code.length)
        // Whole bytes needed for bitCount bits, rounded up: 20 bits need 3.
        var paddingStart = (bitCount + 7) / 8

        require(paddingStart <= code.dataLength) {
            "$bitCount bits do not fit $code"
        }

        // Bit i lands in byte i / 8 at position i % 8, the order decodeBits reads them in.
        for (i in 0 until bitCount) {
            if (bits[i]) {
                block[i / 8] = (block[i / 8].toInt() or (1 shl (i % 8))).toByte()
            }
        }

        val leftoverBits = bitCount % 8
        if (leftoverBits != 0) {
            // Sets the unused high bits of the last partial byte, except bit 7; 20 bits leave 4,
            // giving 0xFF0 and 0x7E = 0x70.
            val stopBitsMask = (0xFF shl leftoverBits) and 0x7E
            block[paddingStart - 1] = (block[paddingStart - 1].toInt() or stopBitsMask).toByte()
        }

        // The rest of the data area gets 0x7E, the byte pattern that decodeBits treats as a
        // delimiter.
        for (i in paddingStart until code.dataLength) {
            block[i] = 0x7E
        }

        // Parity is computed over the data area only and copied in starting at dataLength.
        getCodec(code)
            .encode(block, 0, code.dataLength)
            .copyInto(block, code.dataLength)

        return block
    }

    /**
     * The lock lets callers on different threads share one codec per parity length.
     */
    fun getCodec(code: CodeSpec): ReedSolomonCodec =
        synchronized(codecCache) {
            codecCache.getOrPut(code.eccLength) {
                ReedSolomonCodec(code.eccLength)
            }
        }

    /**
     * The first 0x7E enters a frame, and a later 0x7E after at least minLength destuffed bytes
     * ends it. The method then returns those bytes without the two trailing CRC bytes if
     * CrcChecker accepts them. A shorter frame restarts at the new flag. The result is null on
     * seven ones in a row, on more than capacity bytes, on a bad CRC, or when no closing flag
     * comes.
     */
    fun decodeBits(block: ByteArray, byteCount: Int, minLength: Int, capacity: Int): ByteArray? {
        val decoded = ByteArray(capacity)
        var shiftRegister = 0
        var inFrame = false
        var runLength = 0
        var outputLength = 0
        var pendingByte = 0
        var pendingBits = 0

        for (scanned in 0 until byteCount * 8) {
            val bit = (block[scanned / 8].toInt() ushr (scanned % 8)) and 1 == 1
            // New bits enter at bit 7, so the register equals 0x7E once the last eight bits,
            // oldest first, are 0, six ones and 0.
            shiftRegister = ((shiftRegister ushr 1) or if (bit) 0x80 else 0) and 0xFF

            if (shiftRegister == 0x7E) {
                if (inFrame && outputLength >= minLength) {
                    if (!CrcChecker.hasValidCrc(decoded, outputLength)) return null
                    return decoded.copyOf(outputLength - 2)
                }
                inFrame = true
                runLength = 0
                outputLength = 0
            } else {
                if (bit && ++runLength >= 7) return null

                if (!inFrame) {
                    if (!bit) runLength = 0
                    continue
                }

                if (!bit) {
                    // A zero after five ones is a stuffed bit and carries no data
                    val stuffed = runLength == 5
                    runLength = 0
                    if (stuffed) continue
                }

                // Bytes are built LSB-first, mirroring encodeBits.
                pendingByte = (pendingByte ushr 1) or if (bit) 0x80 else 0
                if (++pendingBits != 8) continue

                if (outputLength >= capacity) return null
                decoded[outputLength++] = pendingByte.toByte()
            }
            // Reached after a flag or a finished byte, so the next byte starts empty.
            pendingByte = 0
            pendingBits = 0
        }
        return null
    }

    /**
     * Matches when the words differ in at most 6 bits.
     */
    fun findCodeByPattern(pattern: Long): CodeSpec? =
        codeSpecs.firstOrNull { (it.pattern xor pattern).countOneBits() <= 6 }
}
