/*
 * Recovers frames from level samples fed one at a time to onSample, along two paths. Each sample
 * becomes a bit, one when the level is unchanged, and that bit goes to a flag detector that
 * gathers destuffed bytes between 0x7E flags. At each flag the gathered bytes are CRC-checked, and
 * if that fails, the stored raw levels are re-decoded with low-magnitude samples flipped. When
 * trackBits is set, the same bits also feed shiftBit, which spots a block pattern, collects a
 * Reed-Solomon block and decodes it in decodeCode. Both paths share the error counters and the
 * sample range of the last block frame, which stops the flag path from re-searching a frame the
 * block path already delivered.
 */
package app.framing

class FrameDecoder(
    private val searchEnabled: Boolean,
    private val candidateCount: Int,
    private val pairCount: Int,
    private val tripleCount: Int,
    private val minSyncRuns: Int,
    private val trackBits: Boolean,
    private val maxIterations: Int,
    private val onFrame: (ByteArray) -> Unit,
) {
    /**
     * Counts failed flag-path frames seen while locked, plus deferred failures from blocks that
     * did not decode.
     */
    var errorCount = 0
        private set

    /**
     * Non-null only inside onFrame calls made by decodeCode, which clears it afterwards.
     */
    var frameCode: FrameCodec.CodeSpec? = null
        private set
    var frameErrors = 0
        private set
    /**
     * Sample range of the last block-decoded frame; -1 until the first one, so no flag falls
     * inside it before then.
     */
    private var frameStart = -1L
    private var frameEnd = -1L

    private val scratch = ByteArray(512)

    private var bitHistory = 0L
    private var currentCode: FrameCodec.CodeSpec? = null

    private val codeBuffer = ByteArray(255)
    /**
     * Lowest bit magnitude per block byte; reset to Float.MAX_VALUE at each block start.
     */
    private val codeMagnitudes = FloatArray(255)
    private var validCount = 0
    /**
     * validCount counts frames delivered by the flag path; recoveredCount counts those of them
     * found by flipping samples.
     */
    private var recoveredCount = 0
    private var codeStart = 0L
    private var sampleCount = 0L

    private var repeatRun = 0
    private var dataByte = 0
    private var dataBitCount = 0
    private var outputCount = 0
    private var correctedCount = 0

    private var bitIndex = 0
    /**
     * Counts completed block bytes, plus flags and data bytes received while locked.
     */
    var byteCount = 0
        private set
    /**
     * Flag-path failures seen while a block is open: dropped if the block decodes, and added to
     * errorCount if it fails or restarts.
     */
    private var pendingErrors = 0

    private var lastSyncCount = 0

    private val frameBuffer = ByteArray(512)
    private var bufferLength = 0
    private var synced = false
    private var sampleRun = 0
    private var syncRuns = 0
    private var locked = false

    private var lastLevel = true

    /**
     * Level and magnitude of each sample since the last flag, filled only while synced.
     */
    private val levels = BooleanArray(SAMPLE_CAPACITY)
    private val magnitudes = FloatArray(SAMPLE_CAPACITY)
    private var byteWindow = 0
    private var windowSize = 0
    private var syncLevel = true

    private var lastMagnitude = 1f

    /**
     * bitHistory holds the last 64 bits, newest at the top. While a block is open, a one bit is
     * set in codeBuffer LSB-first, and the byte's magnitude is lowered. Once length * 8 bits are
     * in, the block is decoded and the pattern search is skipped for that bit. Otherwise, any
     * pattern match starts a fresh block, so a match mid-block discards the bits already gathered.
     */
    private fun shiftBit(bit: Boolean, magnitude: Float) {
        bitHistory = (bitHistory ushr 1) or (if (bit) Long.MIN_VALUE else 0L)

        val code = currentCode
        if (code != null) {
            val pos = bitIndex
            val byteIndex = pos ushr 3
            if (bit) codeBuffer[byteIndex] = (codeBuffer[byteIndex].toInt() or (1 shl (pos and 7))).toByte()
            if (magnitude < codeMagnitudes[byteIndex]) codeMagnitudes[byteIndex] = magnitude

            val nextBit = pos + 1
            bitIndex = nextBit
            if ((nextBit and 7) == 0) byteCount++
            if (nextBit == code.length * 8) {
                currentCode = null
                decodeCode(code)
                return
            }
        }

        val newCode = FrameCodec.findCodeByPattern(bitHistory) ?: return
        if (currentCode != null) {
            errorCount += pendingErrors
            pendingErrors = 0
        }
        currentCode = newCode
        bitIndex = 0
        codeBuffer.fill(0)
        codeMagnitudes.fill(Float.MAX_VALUE)
        codeStart = sampleCount
    }

    /**
     * Runs at each flag, before syncSample and lastSyncCount are updated, so both still describe
     * the opening flag of these bytes.
     */
    private fun tryCompleteFrame() {
        if (!synced) return
        if (bufferLength >= 17 && CrcChecker.hasValidCrc(frameBuffer, bufferLength)) {
            validCount++
            emitting = false
            onFrame(frameBuffer.copyOf(bufferLength - 2))
            return
        }
        if (bufferLength < 17) return
        if (!locked && lastSyncCount < minSyncRuns) return
        // The opening flag lies inside the last block frame, which the block path already
        // delivered.
        if (frameStart <= syncSample && syncSample <= frameEnd) return

        if (searchEnabled && tryFlipCombinations()) {
            validCount++
            recoveredCount++
            return
        }

        if (locked) {
            val code = currentCode
            // A failure after the open block began is deferred, so a block that decodes absorbs
            // it.
            if (code != null && syncSample > codeStart) {
                pendingErrors++
            } else {
                errorCount++
            }
        }
    }

    /**
     * Re-decodes levels from index 0 up to windowLength into scratch the way onSample does,
     * starting from the level at the opening flag. Success needs whole bytes, at least 17 of them,
     * a valid CRC and FrameDetector.containsFrame accepting the data.
     */
    private fun tryDecodeWindow(windowLength: Int): Boolean {
        var idx = 0
        var lastBit = syncLevel
        var run = 0
        var byteVal = 0
        var bitCount = 0
        var length = 0

        while (idx < windowLength) {
            val prevBit = lastBit
            lastBit = levels[idx]
            // An unchanged level encodes a one, a transition a zero
            val bit = lastBit == prevBit

            if (bit) {
                run++
                if (run >= 6) return false
            } else {
                val wasFive = run == 5
                run = 0
                if (wasFive) {
                    idx++
                    continue
                }
            }

            byteVal = ((if (bit) 0x80 else 0) or (byteVal ushr 1)) and 0xFF
            bitCount++
            if (bitCount == 8) {
                if (length >= 512) return false
                scratch[length] = byteVal.toByte()
                byteVal = 0
                bitCount = 0
                length++
            }
            idx++
        }

        if (bitCount != 0 || length < 17 || !CrcChecker.hasValidCrc(scratch, length)) return false

        val dataLen = length - 2
        if (!FrameDetector.containsFrame(scratch, dataLen)) return false

        emitting = true
        onFrame(scratch.copyOf(dataLen))
        emitting = false
        return true
    }

    /**
     * True only while onFrame runs for a frame found by tryDecodeWindow.
     */
    var emitting = false
        private set

    /**
     * Tries plain decoding first, then erasure decoding with the least reliable bytes erased,
     * raising the count each round. With eccLength 32 and maxIterations 4, the rounds erase 8, 16,
     * 24 and 32 bytes. Each round restarts from the copy taken before any decoding. Erasure
     * results must also pass FrameDetector.containsFrame.
     */
    private fun decodeCode(code: FrameCodec.CodeSpec) {
        val errors = pendingErrors
        pendingErrors = 0

        val encoder = FrameCodec.getCodec(code)
        val totalLength = code.length
        val copyOrigin = codeBuffer.copyOf(totalLength)
        var decodeResult = encoder.decode(codeBuffer, totalLength)

        var finalData = if (decodeResult >= 0) {
            FrameCodec.decodeBits(codeBuffer, code.dataLength, 17, 512)
        } else null

        if (finalData == null) {
            val sortedIndices = (0 until totalLength)
                .sortedBy { codeMagnitudes[it] }
                .toIntArray()
            val maxEras = maxIterations
            for (iter in 1..maxEras) {
                val erasureCount = code.eccLength * iter / maxIterations
                copyOrigin.copyInto(codeBuffer)
                decodeResult = encoder.decodeWithErasures(codeBuffer, totalLength, sortedIndices, erasureCount)
                if (decodeResult >= 0) {
                    val decoded = FrameCodec.decodeBits(codeBuffer, code.dataLength, 17, 512)
                    if (decoded != null && FrameDetector.containsFrame(decoded, decoded.size)) {
                        finalData = decoded
                        break
                    }
                }
            }
        }

        // On failure the deferred flag-path errors are counted; on success they are dropped.
        val result = finalData ?: run {
            errorCount += errors
            return
        }

        outputCount++
        if (decodeResult > 0) correctedCount++

        frameStart = codeStart
        frameEnd = sampleCount
        frameCode = code
        // A positive decodeResult also counted in correctedCount above.
        frameErrors = decodeResult

        onFrame(result)

        frameCode = null
        frameErrors = 0
    }

    private fun resetFrame() {
        repeatRun = 0
        dataByte = 0
        dataBitCount = 0
        bufferLength = 0
        windowSize = 0
    }

    /**
     * Keeps the keep smallest magnitudes among the first count samples, in ascending order, by
     * insertion: magnitudes 0.5, 0.2, 0.9 and 0.1 with keep 2 give indices 3 then 1.
     */
    private fun selectLowestCandidates(count: Int, keep: Int): IntArray {
        val n = minOf(keep, count)
        val res = IntArray(n) { -1 }
        val mags = FloatArray(n) { Float.MAX_VALUE }
        for (i in 0 until count) {
            val m = magnitudes[i]
            var pos = n - 1
            if (m >= mags[pos]) continue
            while (pos > 0 && mags[pos - 1] > m) {
                mags[pos] = mags[pos - 1]
                res[pos] = res[pos - 1]
                pos--
            }
            mags[pos] = m
            res[pos] = i
        }
        return res
    }

    // Flips the least reliable samples singly, in pairs and in triples until the window decodes
    private fun tryFlipCombinations(): Boolean {
        // Once the window reached SAMPLE_CAPACITY, later samples were not stored, so no search is
        // made.
        val size = windowSize
        if (size >= SAMPLE_CAPACITY) return false
        // Drops the eight samples of the closing flag, which were stored before the flag was
        // recognised.
        val windowLength = size - 8
        if (windowLength < 136) return false
        // Taking only the first size - 9 samples means the last sample before the closing flag is
        // never flipped. Flipping one level changes two decoded bits, since each bit compares a
        // level with the one before it.
        val candidates = selectLowestCandidates(size - 9, candidateCount)

        // Each flip is undone before the next try, so levels is unchanged on return.
        for (index in candidates) {
            levels[index] = !levels[index]
            val decoded = tryDecodeWindow(windowLength)
            levels[index] = !levels[index]
            if (decoded) return true
        }

        // Pairs and triples draw only from the first pairCount or tripleCount candidates: a limit
        // of 4 gives 6 pairs or 4 triples.
        val pairLimit = minOf(pairCount, candidates.size)
        for (first in 0 until pairLimit) {
            for (second in first + 1 until pairLimit) {
                val firstIndex = candidates[first]
                val secondIndex = candidates[second]
                levels[firstIndex] = !levels[firstIndex]
                levels[secondIndex] = !levels[secondIndex]
                val decoded = tryDecodeWindow(windowLength)
                levels[firstIndex] = !levels[firstIndex]
                levels[secondIndex] = !levels[secondIndex]
                if (decoded) return true
            }
        }

        val tripleLimit = minOf(tripleCount, candidates.size)
        for (first in 0 until tripleLimit) {
            for (second in first + 1 until tripleLimit) {
                for (third in second + 1 until tripleLimit) {
                    val firstIndex = candidates[first]
                    val secondIndex = candidates[second]
                    val thirdIndex = candidates[third]
                    levels[firstIndex] = !levels[firstIndex]
                    levels[secondIndex] = !levels[secondIndex]
                    levels[thirdIndex] = !levels[thirdIndex]
                    val decoded = tryDecodeWindow(windowLength)
                    levels[firstIndex] = !levels[firstIndex]
                    levels[secondIndex] = !levels[secondIndex]
                    levels[thirdIndex] = !levels[thirdIndex]
                    if (decoded) return true
                }
            }
        }
        return false
    }

    fun onSample(high: Boolean, magnitude: Float) {
        var clock = lastLevel == high
        lastLevel = high
        sampleCount++

        if (trackBits) {
            // A bit spans two samples, so it carries the weaker magnitude of the two.
            shiftBit(clock, minOf(magnitude, lastMagnitude))
        }
        lastMagnitude = magnitude

        byteWindow = ((if (clock) 128 else 0) or (byteWindow ushr 1)) and 0xFF
        sampleRun++

        if (synced && windowSize < SAMPLE_CAPACITY) {
            levels[windowSize] = high
            magnitudes[windowSize] = magnitude
            windowSize++
        }

        if (byteWindow == 0x7E) {
            // Flags exactly 8 samples apart extend the run; four in a row lock.
            syncRuns = if (sampleRun == 8) syncRuns + 1 else 1
            sampleRun = 0
            if (syncRuns >= 4) {
                locked = true
                byteCount++
            }
            // Must run before resetFrame below, which clears the buffer it checks.
            tryCompleteFrame()
            synced = true
            resetFrame()
            syncLevel = high
            lastSyncCount = syncRuns
            syncSample = sampleCount
            return
        }

        // run is the count of ones before this bit, so a zero that follows exactly five ones is
        // dropped below as a stuffed bit.
        val run = repeatRun
        repeatRun = if (clock) run + 1 else 0
        // Seven ones in a row drop sync and lock until the next flag.
        if (repeatRun >= 7) {
            synced = false
            locked = false
            syncRuns = 0
            return
        }
        if (!synced) return

        if (!clock && run == 5) return

        dataByte = ((if (clock) 128 else 0) or (dataByte ushr 1)) and 0xFF
        dataBitCount++
        if (dataBitCount != 8) return

        if (locked) byteCount++
        if (bufferLength < 512) {
            frameBuffer[bufferLength] = dataByte.toByte()
            bufferLength++
        } else {
            // More than 512 bytes drops sync until the next flag.
            synced = false
        }
        dataByte = 0
        dataBitCount = 0
    }

    /**
     * Sample count at the latest flag.
     */
    private var syncSample = 0L

    companion object {
        private const val SAMPLE_CAPACITY = 4923
    }
}
