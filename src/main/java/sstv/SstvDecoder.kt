/*
 * Decodes SSTV images from a stream of audio samples and reports them through a listener as scan
 * lines become ready. feed turns audio into demodulated samples held in a SampleBuffer and then
 * calls pump, which either searches for a start or decodes lines. With no session open, it
 * searches for a VIS header (findHeader) and, failing that, for a chain of evenly spaced sync
 * pulses (scanForSync). While a session is open, decodeLines locates each line's sync pulse,
 * refits line timing by least squares and renders pixels. searchPos, scanCursor, the session and
 * the buffer's centre frequency are shared between the search and decode paths.
 */
package sstv

/**
 * sampleRate is passed only to the Demodulator. Every position handled below is a fractional index
 * of a demodulated output sample, not milliseconds.
 */
class SstvDecoder(
    sampleRate: Int,
    private val listener: Listener,
    modes: List<SstvMode>,
) {
    /**
     * onStart is called at most once per session. onLinesReady then receives inclusive row ranges.
     * onComplete follows only for a session that received onStart; other sessions are dropped
     * silently.
     */
    interface Listener {
        fun onStart(image: Image)
        fun onLinesReady(image: Image, startLine: Int, endLine: Int)
        fun onComplete(image: Image)
    }

    private val demodulator: Demodulator = Demodulator(sampleRate)
    /**
     * If several modes share a visCode, associateBy keeps the last of them.
     */
    private val modesByKey: Map<Int, SstvMode> = modes.associateBy { it.visCode }
    /**
     * Sorted by ascending scanLength, so tryPeakSync tests shorter-line modes first and takes the
     * first one that fits.
     */
    private val modes: List<SstvMode> = modes.sortedBy { it.scanLength }
    /**
     * Multiplying a duration in ms by this gives output samples; at an output rate of 12000 Hz it
     * is 12.0.
     */
    private val outputSamplesPerMs: Double = demodulator.outputSampleRate / 1000.0

    private val buffer: SampleBuffer = SampleBuffer()
    /**
     * Scratch output arrays for the demodulator; they are reused across feed calls and only ever
     * grow.
     */
    private var demodValues: FloatArray = FloatArray(0)
    private var inPhase: FloatArray = FloatArray(0)
    private var quadrature: FloatArray = FloatArray(0)

    /**
     * Position at which findHeader next tests for a header; it only moves forward, except that
     * decodeLines may raise it to lastSyncTime.
     */
    private var searchPos: Double = 0.0
    /**
     * First and last positions of the current run of consecutive positions that pass
     * checkHeaderAt.
     */
    private var headerStart: Double = 0.0
    private var headerEnd: Double = 0.0
    /**
     * Sum and count of the leader offsets across that run, averaged into the header's level.
     */
    private var levelSum: Double = 0.0
    private var levelCount: Int = 0
    /**
     * Written by checkHeaderAt and visScore by decodeVisCode; findHeader reads both right after
     * each check.
     */
    private var headerLevel: Double = 0.0
    private var visScore: Double = 0.0
    /**
     * -1 means no header run is open.
     */
    private var candidateKey: Int = -1
    private var bestScore: Double = Double.NEGATIVE_INFINITY
    /**
     * Next position examined by scanForSync; inSync and syncStart carry a dark run across calls.
     */
    private var scanCursor: Double = 0.0
    private var inSync: Boolean = false
    private var syncStart: Double = 0.0
    /**
     * Sync pulses from about the last 4500 ms, oldest first.
     */
    private val recentPeaks: ArrayDeque<SyncPeak> = ArrayDeque()

    private var session: Session? = null

    /**
     * When set, it replaces the decoded VIS mode in findHeader and is the only mode tried by
     * tryPeakSync.
     */
    @Volatile
    var forcedMode: SstvMode? = null

    /**
     * Works through the input in chunks of at most 4096 samples and pumps after each one, so
     * decoding and buffer trimming happen between chunks.
     */
    fun feed(samples: FloatArray, offset: Int, count: Int) {
        var index = offset
        var remaining = count
        while (remaining > 0) {
            val chunk = Math.min(remaining, 4096)
            // Output room for one chunk is chunk / decimation + 1; for a decimation of 4, a
            // 4096-sample chunk needs 1025 slots.
            val capacity: Int = chunk / demodulator.decimation + 1
            if (demodValues.size < capacity) {
                demodValues = FloatArray(capacity)
                inPhase = FloatArray(capacity)
                quadrature = FloatArray(capacity)
            }
            val frames: Int = demodulator.process(samples, index, chunk, demodValues, inPhase, quadrature)
            buffer.append(demodValues, inPhase, quadrature, frames)
            index += chunk
            remaining -= chunk
            pump()
        }
    }

    /**
     * An active session that has not yet streamed is discarded rather than reported.
     */
    fun interrupt() {
        val active: Session = session ?: return
        finishSession(active, StopReason.INTERRUPTED)
    }

    /**
     * Returns the image even before its session starts streaming.
     */
    fun getCurrentImage(): Image? {
        val active: Session = session ?: return null
        return active.image
    }

    /**
     * Loops so that when a session ends mid-buffer, the rest of the buffer is searched straight
     * away. It returns once a session is still waiting for data, or once no start can be found.
     */
    private fun pump() {
        while (true) {
            val active: Session? = session
            if (active != null) {
                decodeLines(active)
                if (session != null) {
                    return
                }
            } else {
                // A VIS header is tried before sync pulses; the sync scan runs only if no header
                // started a session.
                val hit: ModeHit? = findHeader()
                if (hit != null) {
                    startSession(hit.mode, hit.startTime, decodeLeadIn = true, level = hit.level)
                }
                if (session == null) {
                    scanForSync()
                }
                if (session == null) {
                    // Keeps 320 ms before searchPos, because checkHeaderAt reads from 280 ms back,
                    // and one ms before scanCursor. discardBefore ignores small drops.
                    val keep: Double = Math.min(searchPos - 320.0 * outputSamplesPerMs, scanCursor - outputSamplesPerMs)
                    buffer.discardBefore(keep)
                    return
                }
            }
        }
    }

    /**
     * Moves one output sample at a time and tests a 1 ms window. A mean brightness above 0.5
     * (frequencies below 1325 Hz) counts as sync. A dark run ends at the first window that fails,
     * and becomes a SyncPeak.
     */
    private fun scanForSync() {
        val step: Double = outputSamplesPerMs
        // After the buffer has been trimmed, the cursor may point before the stored data.
        if (scanCursor < buffer.getStartIndex()) {
            scanCursor = buffer.getStartIndex().toDouble()
        }
        while (scanCursor + step <= buffer.getEndIndex()) {
            val start: Double = scanCursor
            val isSync: Boolean = buffer.brightnessSum(start, start + step) / step > 0.5
            if (isSync && !inSync) {
                inSync = true
                syncStart = scanCursor
            } else if (!isSync && inSync) {
                inSync = false
                // peakTime is the centre of the run's first window. The duration is the run's
                // length in samples.
                val peakTime: Double = syncStart + step / 2.0
                val peakDuration: Double = scanCursor - syncStart
                // Averages the frequency over the middle half of the run, from 25% to 75% of its
                // duration, so the pulse's edges do not bias it.
                val innerStart: Double = peakTime + peakDuration * 0.25
                val innerEnd: Double = peakTime + peakDuration * 0.75
                val peak = SyncPeak(peakTime, peakDuration, buffer.averageFreq(innerStart, innerEnd))
                // Stops at once; startSession has already moved scanCursor to the session start.
                if (tryPeakSync(peak)) {
                    return
                }
            }
            scanCursor += 1.0
        }
    }

    // Starts a session without a VIS header once six evenly spaced sync pulses fit a mode.
    private fun tryPeakSync(peak: SyncPeak): Boolean {
        // The new peak is added before pruning, so the deque is never empty when first() is read.
        recentPeaks.addLast(peak)
        val window = 4500.0 * outputSamplesPerMs
        while (recentPeaks.first().time < peak.time - window) {
            recentPeaks.removeFirst()
        }
        // A forced mode is the only candidate; otherwise every mode is tried, shortest scan first.
        val singleton = forcedMode?.let { listOf(it) }
        val candidates = singleton ?: modes
        for (candidate in candidates) {
            if (!isNearSync(candidate, peak)) {
                continue
            }
            val scanMs: Double = candidate.scanLength * outputSamplesPerMs
            val sequence = ArrayList<SyncPeak>()
            sequence.add(peak)
            // Walks back one scan length at a time, up to five scans. The tolerance grows with
            // distance: for a 100 ms scan at back = 3 it is 2 + 1.5 = 3.5 ms. The oldest matching
            // peak in the deque is taken.
            for (back in 1..5) {
                val expected: Double = peak.time - back * scanMs
                val tolerance: Double = (2.0 + back * candidate.scanLength * 0.005) * outputSamplesPerMs
                var next: SyncPeak? = null
                for (earlier in recentPeaks) {
                    if (Math.abs(earlier.time - expected) <= tolerance && isNearSync(candidate, earlier)) {
                        next = earlier
                        break
                    }
                }
                // One missing pulse breaks the chain, so this candidate cannot reach six peaks.
                if (next == null) {
                    break
                }
                sequence.add(next)
            }
            if (sequence.size < 6) {
                continue
            }
            // The peak found furthest back is the earliest of the six.
            val earliest: SyncPeak = sequence.last()
            val freqs: List<Double> = sequence.map(SyncPeak::frequency).sorted()
            // With six sorted values this takes index 3, the upper of the two middle values.
            val medianFreq: Double = freqs[freqs.size / 2]
            // New centre = current centre + (median sync frequency − 1200), clamped to ±250 Hz.
            // With centre 0 and a median of 1230 Hz, it is 30.
            val centerFreq: Double = Math.max(-250.0, Math.min(250.0, buffer.centerFreq + medianFreq - 1200.0))
            // Decoding starts at the scan that holds the earliest pulse. Passing false as
            // streamingInit means the session must still pass the sync checks in decodeLines
            // before anything is reported.
            startSession(candidate, earliest.time - candidate.syncOffset * outputSamplesPerMs, decodeLeadIn = false, level = centerFreq)
            return true
        }
        return false
    }

    /**
     * The pulse length must be within max(1.5 ms, 30% of syncLength) of the mode's sync length; a
     * 9 ms sync allows 2.7 ms, a 3 ms sync allows 1.5 ms.
     */
    private fun isNearSync(mode: SstvMode, peak: SyncPeak): Boolean {
        val syncMs: Double = mode.syncLength * outputSamplesPerMs
        val tolerance: Double = Math.max(1.5, mode.syncLength * 0.3) * outputSamplesPerMs
        return Math.abs(peak.duration - syncMs) <= tolerance
    }

    /**
     * Keeps searchPos at least 290 ms into the buffer, because checkHeaderAt reads from 280 ms
     * back.
     */
    private fun findHeader(): ModeHit? {
        if (searchPos < buffer.getStartIndex() + 290.0 * outputSamplesPerMs) {
            searchPos = buffer.getStartIndex() + 290.0 * outputSamplesPerMs
        }
        // Each test reads up to 295 ms after searchPos, so 300 ms of data must follow it.
        while (searchPos + 300.0 * outputSamplesPerMs <= buffer.getEndIndex()) {
            val code: Int = checkHeaderAt(searchPos)
            // Consecutive matching positions form one run. The code with the highest visScore is
            // kept, and leader offsets are summed over the whole run.
            if (code >= 0) {
                if (candidateKey < 0) {
                    headerStart = searchPos
                    bestScore = Double.NEGATIVE_INFINITY
                    levelSum = 0.0
                    levelCount = 0
                }
                if (visScore > bestScore) {
                    bestScore = visScore
                    candidateKey = code
                }
                headerEnd = searchPos
                levelSum += headerLevel
                levelCount++
            } else if (candidateKey >= 0) {
                // candidateKey came from modesByKey's keys, so getValue finds it.
                val mode: SstvMode = forcedMode ?: modesByKey.getValue(candidateKey)
                candidateKey = -1
                // The run's midpoint is taken as the header's reference. Data starts 300 ms after
                // it, plus the mode's leadInMs.
                val center: Double = (headerStart + headerEnd) / 2.0
                // Mean leader offset added to the buffer's current centre gives the session's
                // frequency level.
                val level: Double = buffer.centerFreq + levelSum / levelCount
                return ModeHit(mode, center + (mode.leadInMs + 300.0) * outputSamplesPerMs, level)
            }
            // Advances one ms per test. A run still open at the end of the buffer is resumed on
            // the next call.
            searchPos += outputSamplesPerMs
        }
        return null
    }

    // Checks the leader tone, start bit, the eight data bits and the stop bit relative to the measured leader level.
    private fun checkHeaderAt(start: Double): Int {
        // meanFreq takes start and end offsets in ms, so this window runs from 280 to 20 ms
        // before start. leaderOffset is the leader's offset from 1900, so a leader at 2000 gives leaderOffset
        // 100 and every later tone is expected 100 higher.
        val leaderOffset: Double = meanFreq(start, -280.0, -20.0) - 1900.0
        // A leader more than 250 Hz away from 1900 is rejected.
        if (Math.abs(leaderOffset) > 250.0) {
            return -1
        }
        // The two halves of the leader must agree within 50 Hz, so only a steady tone passes.
        val firstHalfFreq: Double = meanFreq(start, -280.0, -150.0)
        val secondHalfFreq: Double = meanFreq(start, -150.0, -20.0)
        if (Math.abs(firstHalfFreq - secondHalfFreq) > 50.0) {
            return -1
        }
        // Start bit: 5 to 25 ms, expected 1200 Hz plus the leader offset.
        if (!matchesTone(start, 5.0, 25.0, leaderOffset + 1200.0)) {
            return -1
        }
        // Bit windows are 20 ms long, starting at 35, 65, and so on up to 245 ms. Each must sit
        // between 1010 and 1390 Hz relative to the offset, around the 1100 and 1300 Hz bit tones.
        for (bit in 0..7) {
            val offset: Double = (bit + 1) * 30.0 + 5.0
            val diff: Double = meanFreq(start, offset, offset + 20.0) - leaderOffset
            if (diff < 1010.0 || diff > 1390.0) {
                return -1
            }
        }
        // Stop bit: 275 to 295 ms, also expected at 1200 Hz plus the offset.
        if (!matchesTone(start, 275.0, 295.0, leaderOffset + 1200.0)) {
            return -1
        }
        val code: Int = decodeVisCode(start, leaderOffset)
        if (code < 0) {
            return -1
        }
        // Updated only when the whole header is accepted.
        headerLevel = leaderOffset
        return code
    }

    // Scores every known code by the margin between the bits expected as one and as zero; the eighth bit is parity.
    private fun decodeVisCode(start: Double, leaderOffset: Double): Int {
        val scores = DoubleArray(8)
        for (bit in 0..7) {
            // The same windows as checkHeaderAt: bit 0 covers 35 to 55 ms after start.
            val windowStart: Double = start + (5.0 + (bit + 1) * 30.0) * outputSamplesPerMs
            val windowEnd: Double = windowStart + 20.0 * outputSamplesPerMs
            // Log ratio of energy at 1100 against 1300, both shifted by the leader offset and the
            // buffer's centre (toneEnergy reads the uncentred I/Q); positive favours a one. The
            // 1e-12 terms keep a silent or empty window from dividing by zero or taking the log of zero.
            val oneEnergy: Double = Math.log((buffer.toneEnergy(windowStart, windowEnd, buffer.centerFreq + leaderOffset + 1100.0, outputSamplesPerMs) + 1.0E-12) / (buffer.toneEnergy(windowStart, windowEnd, buffer.centerFreq + leaderOffset + 1300.0, outputSamplesPerMs) + 1.0E-12))
            scores[bit] = oneEnergy
        }
        // With no code reaching the 0.35 margin, the result is -1 and visScore is 0.
        var bestCode: Int = -1
        var bestMargin: Double = 0.0
        for (item in modesByKey.keys) {
            // The eighth bit is the parity of the key's set bits. Key 44 (0101100) has three ones,
            // so its eighth bit is expected to be one.
            val checkBit: Int = Integer.bitCount(item) % 2
            var minOne: Double = Double.POSITIVE_INFINITY
            var maxZero: Double = Double.NEGATIVE_INFINITY
            for (bit in 0..7) {
                val expectedOne: Boolean = if (bit < 7) {
                    (item shr bit) and 1 == 1
                } else {
                    checkBit == 1
                }
                if (expectedOne) {
                    minOne = Math.min(minOne, scores[bit])
                } else {
                    maxZero = Math.max(maxZero, scores[bit])
                }
            }
            // The weakest expected one minus the strongest expected zero; a positive margin means
            // the two groups separate cleanly.
            val margin: Double = minOne - maxZero
            if (margin < 0.35) {
                continue
            }
            // The largest margin wins; on ties, the first key in map order is kept.
            if (bestCode < 0 || margin > bestMargin) {
                bestMargin = margin
                bestCode = item
            }
        }
        visScore = bestMargin
        return bestCode
    }

    /**
     * The two offsets are the window's start and end in ms relative to start.
     */
    private fun meanFreq(start: Double, offsetMs: Double, durationMs: Double): Double {
        return buffer.averageFreq(start + offsetMs * outputSamplesPerMs, start + durationMs * outputSamplesPerMs)
    }

    /**
     * The tone matches when it is within 90 Hz of the expected frequency.
     */
    private fun matchesTone(start: Double, offsetMs: Double, durationMs: Double, expected: Double): Boolean {
        return Math.abs(meanFreq(start, offsetMs, durationMs) - expected) <= 90.0
    }

    /**
     * setAdj = true makes the buffer subtract the level from every sample and clamp the result to
     * 1000–2400 Hz. Later reads therefore see frequencies corrected for the measured offset.
     */
    private fun startSession(mode: SstvMode, dataStart: Double, decodeLeadIn: Boolean, level: Double) {
        val active = Session(mode, dataStart, decodeLeadIn)
        active.image.frequencyOffset = level
        buffer.setCenter(level, setAdj = true)
        session = active
        // Moves both search cursors up to the data start so the samples before it are not searched
        // again. Resetting candidateKey drops any partial header run.
        searchPos = Math.max(searchPos, dataStart)
        candidateKey = -1
        scanCursor = Math.max(scanCursor, dataStart)
        inSync = false
        recentPeaks.clear()
        // A session started by sync pulses waits for decodeLines to switch it to streaming.
        if (active.streaming) {
            listener.onStart(active.image)
        }
    }

    private fun decodeLines(sess: Session) {
        // Samples buffered since lastSyncTime, the last sync that followed another reliable line.
        val idle: Double = buffer.getEndIndex() - sess.lastSyncTime
        // After max(1500 ms, three scans) with no such sync, a new header is searched for from
        // that point. Finding one ends this session as SIGNAL_LOST and starts the new one.
        if (idle > Math.max(1500.0, sess.mode.scanLength * 3.0) * outputSamplesPerMs) {
            if (searchPos < sess.lastSyncTime) {
                searchPos = sess.lastSyncTime
            }
            val hit: ModeHit? = findHeader()
            if (hit != null) {
                finishSession(sess, StopReason.SIGNAL_LOST)
                startSession(hit.mode, hit.startTime, decodeLeadIn = true, level = hit.level)
                return
            }
            // A session without a VIS header that once had a sync streak ends as COMPLETE after
            // max(3000 ms, five scans) of silence.
            if (!sess.image.hasVisHeader && sess.streakStart >= 0 && idle > Math.max(3000.0, sess.mode.scanLength * 5.0) * outputSamplesPerMs) {
                finishSession(sess, StopReason.COMPLETE)
                return
            }
        }
        // Half-width of the sync search, also kept as lookahead: a 9 ms sync gives 13 ms, and any
        // sync of 10 ms or longer gives 14 ms.
        val margin: Double = (Math.min(sess.mode.syncLength, 10.0) + 4.0) * outputSamplesPerMs
        while (sess.decodedLines < sess.mode.scanCount) {
            val lineIndex: Int = sess.decodedLines
            val lineStart: Double = sess.position + lineIndex * sess.lineDuration
            // Waits until the whole line plus the margin is buffered.
            if (lineStart + sess.lineDuration + margin > buffer.getEndIndex()) {
                return
            }
            if (lineStart - sess.lastSyncTime > 10000.0 * outputSamplesPerMs) {
                finishSession(sess, StopReason.SIGNAL_LOST)
                return
            }
            // The sync is found first so the timing fit includes it. decodeLine then uses the
            // updated position and lineDuration.
            detectSyncPulse(sess, lineIndex, lineStart, margin)
            adjustTiming(sess)
            val range: IntRange = decodeLine(sess, lineIndex)
            sess.decodedLines = lineIndex + 1
            sess.image.lineCount = sess.decodedLines * sess.mode.linesPerScan
            if (sess.streaming) {
                listener.onLinesReady(sess.image, range.first, range.last)
            } else if (sess.syncCount >= 6) {
                sess.streaming = true
                listener.onStart(sess.image)
                listener.onLinesReady(sess.image, 0, sess.image.lineCount - 1)
            } else if (sess.decodedLines >= 12) {
                discardSession(sess)
                return
            }
        }
        // Reached once every scan has been decoded.
        finishSession(sess, StopReason.COMPLETE)
    }

    private fun decodeLine(sess: Session, lineIndex: Int): IntRange {
        val mode: SstvMode = sess.mode
        // Output samples per ms, scaled by the fitted-to-nominal line duration ratio to track
        // clock drift.
        val samplesPerMs: Double = sess.lineDuration / sess.lineTime * outputSamplesPerMs
        val lineStart: Double = sess.position + lineIndex * sess.lineDuration
        val group: List<ScanSegment> = pickBestGroup(mode, lineStart, samplesPerMs)
        // segStart is the segment's offset within the line, in ms.
        var segStart: Double = 0.0
        var idx: Int = 0
        while (idx < group.size) {
            val seg: ScanSegment = group[idx]
            if (seg is ScanSegment.ChannelSegment) {
                // segMs is the time per pixel. Each pixel is the average frequency over its own
                // slice of the segment.
                val segMs: Double = seg.duration / mode.width
                val pixels = FloatArray(mode.width)
                for (x in 0 until mode.width) {
                    val pos: Double = lineStart + (segStart + x * segMs) * samplesPerMs
                    val freq: Double = buffer.averageFreq(pos, pos + segMs * samplesPerMs)
                    pixels[x] = SstvModeParser.frequencyToLuminance(freq).toFloat()
                }
                val prev: ScanSegment? = if (idx > 0) group[idx - 1] else null
                // The segment after a layout's last one is taken as the first segment of the first
                // layout.
                val next: ScanSegment? = group.getOrNull(idx + 1) ?: mode.layouts[0].first()
                fillEdges(pixels, segMs, prev is ScanSegment.Separator, next is ScanSegment.Separator)
                // In modes with two lines per scan, Y2 goes to the odd row; every other channel
                // goes to the scan's first row.
                val outLine: Int = if (mode.linesPerScan == 2 && seg.channel == Channel.Y2) {
                    lineIndex * 2 + 1
                } else {
                    lineIndex * mode.linesPerScan
                }
                sess.getChannelLines(seg.channel)[outLine] = median3(pixels)
            }
            segStart += seg.duration
            idx++
        }
        return emitLine(sess, lineIndex)
    }

    // Picks the layout whose tone segments best match the measured frequencies.
    private fun pickBestGroup(mode: SstvMode, lineStart: Double, samplesPerMs: Double): List<ScanSegment> {
        val groups: List<List<ScanSegment>> = mode.layouts
        // A single layout is returned without measuring.
        if (groups.size == 1) {
            return groups[0]
        }
        // The error is the sum of absolute frequency differences over FixedTone segments only.
        // minBy keeps the first layout among equal errors.
        return groups.minBy { group ->
            var error: Double = 0.0
            var segStart: Double = 0.0
            for (seg in group) {
                if (seg is ScanSegment.FixedTone) {
                    val start: Double = lineStart + segStart * samplesPerMs
                    val end: Double = start + seg.duration * samplesPerMs
                    val observed: Double = buffer.averageFreq(start, end)
                    error += Math.abs(observed - seg.frequency)
                }
                segStart += seg.duration
            }
            error
        }
    }

    private fun emitLine(sess: Session, lineIndex: Int): IntRange {
        val mode: SstvMode = sess.mode
        val pixels: IntArray = sess.image.pixels
        val width: Int = mode.width
        // In RGB, a channel that was never decoded for this line contributes 0.
        if (mode.colour == ColorSpace.RGB) {
            val red: FloatArray? = sess.getChannelLines(Channel.R)[lineIndex]
            val green: FloatArray? = sess.getChannelLines(Channel.G)[lineIndex]
            val blue: FloatArray? = sess.getChannelLines(Channel.B)[lineIndex]
            for (x in 0 until width) {
                pixels[lineIndex * width + x] = ColorConverter.rgbToColor(red?.get(x)?.toDouble() ?: 0.0, green?.get(x)?.toDouble() ?: 0.0, blue?.get(x)?.toDouble() ?: 0.0)
            }
            return IntRange(lineIndex, lineIndex)
        }
        // In two-line scans, both rows share the chroma stored on the even row.
        if (mode.linesPerScan == 2) {
            val chromaU: FloatArray? = sess.getChannelLines(Channel.U)[lineIndex * 2]
            val chromaV: FloatArray? = sess.getChannelLines(Channel.V)[lineIndex * 2]
            fillPixels(pixels, width, lineIndex * 2, sess.getChannelLines(Channel.Y)[lineIndex * 2], chromaU, chromaV)
            fillPixels(pixels, width, lineIndex * 2 + 1, sess.getChannelLines(Channel.Y2)[lineIndex * 2 + 1], chromaU, chromaV)
            return IntRange(lineIndex * 2, lineIndex * 2 + 1)
        }
        // Chroma is shared between line pairs; take it from the partner line when this one has none.
        val other: Int = lineIndex xor 1
        // lineIndex xor 1 pairs 4 with 5 and 5 with 4. getOrNull covers a partner past the last
        // row.
        val chromaU = sess.getChannelLines(Channel.U)[lineIndex] ?: sess.getChannelLines(Channel.U).getOrNull(other)
        val chromaV = sess.getChannelLines(Channel.V)[lineIndex] ?: sess.getChannelLines(Channel.V).getOrNull(other)
        fillPixels(pixels, width, lineIndex, sess.getChannelLines(Channel.Y)[lineIndex], chromaU, chromaV)
        // On the second line of a pair, the first is redrawn with chroma that may have only just
        // arrived, and the range covers both rows.
        if (other < lineIndex) {
            fillPixels(pixels, width, other, sess.getChannelLines(Channel.Y)[other], chromaU, chromaV)
            return IntRange(other, lineIndex)
        }
        return IntRange(lineIndex, lineIndex)
    }

    /**
     * A row with no luminance is left unchanged. Missing chroma is taken as 128.
     */
    private fun fillPixels(pixels: IntArray, width: Int, lineIndex: Int, lum: FloatArray?, chromaU: FloatArray?, chromaV: FloatArray?) {
        if (lum == null) {
            return
        }
        for (x in 0 until width) {
            pixels[lineIndex * width + x] = ColorConverter.yuvToColor(lum[x].toDouble(), chromaU?.get(x)?.toDouble() ?: 128.0, chromaV?.get(x)?.toDouble() ?: 128.0)
        }
    }

    /**
     * Fits twice: the second pass keeps only syncs within 3 ms of the first fit, and the first fit
     * is kept if the second finds none.
     */
    private fun adjustTiming(sess: Session) {
        val pair: Pair<Double, Double> = fitSyncLine(sess, null) ?: return
        val refined: Pair<Double, Double> = fitSyncLine(sess, pair) ?: pair
        sess.lineDuration = refined.second
        sess.position = refined.first - sess.mode.syncOffset * outputSamplesPerMs * (sess.lineDuration / sess.lineTime)
        sess.image.clockErrorPpm = (sess.lineDuration / sess.lineTime - 1.0) * 1000000.0
    }

    // Least-squares fit of sync position against line index; falls back to the nominal line time.
    private fun fitSyncLine(sess: Session, prior: Pair<Double, Double>?): Pair<Double, Double>? {
        var count = 0
        var sumX = 0.0
        var sumY = 0.0
        var sumXX = 0.0
        var sumXY = 0.0
        var minX = Int.MAX_VALUE
        var maxX = Int.MIN_VALUE
        // Runs up to decodedLines inclusive, which is the line being decoded, capped at the last
        // scan.
        for (i in 0..Math.min(sess.decodedLines, sess.mode.scanCount - 1)) {
            val pos: Double = sess.syncPositions[i]
            if (pos.isNaN()) {
                continue
            }
            // With a prior fit, syncs more than 3 ms from its prediction are skipped as outliers.
            if (prior != null && Math.abs(pos - (prior.first + i * prior.second)) > 3.0 * outputSamplesPerMs) {
                continue
            }
            count++
            sumX += i
            sumY += pos
            sumXX += i * i
            sumXY += i * pos
            minX = Math.min(minX, i)
            maxX = Math.max(maxX, i)
        }
        if (count == 0) {
            return null
        }
        if (count < 2 || maxX - minX < 4) {
            return Pair((sumY - sess.lineTime * sumX) / count, sess.lineTime)
        }
        // Standard least-squares slope. The denominator is non-zero here because at least two
        // distinct line indices were used.
        val slope: Double = (count * sumXY - sumX * sumY) / (count * sumXX - sumX * sumX)
        // A slope more than 0.5% away from the nominal line time is replaced by the nominal one.
        if (Math.abs(slope / sess.lineTime - 1.0) > 0.005) {
            return Pair((sumY - sess.lineTime * sumX) / count, sess.lineTime)
        }
        return Pair((sumY - slope * sumX) / count, slope)
    }

    // Searches around the expected position for the strongest sync edge and refines it by parabolic interpolation.
    private fun detectSyncPulse(sess: Session, lineIndex: Int, lineStart: Double, margin: Double) {
        // A ratio of fitted to nominal line length, not a sample rate.
        val samplesPerMs: Double = sess.lineDuration / sess.lineTime
        val expected: Double = lineStart + sess.mode.syncOffset * outputSamplesPerMs * samplesPerMs
        val syncWidth: Double = sess.mode.syncLength * outputSamplesPerMs
        val flankWidth: Double = Math.min(sess.mode.syncLength, 5.0) * outputSamplesPerMs
        val step = 0.5
        // Tests offsets in half-sample steps across ±margin, which is 4·margin + 1 candidate
        // positions.
        val steps: Int = (margin * 2.0 / step).toInt()
        val scores = DoubleArray(steps + 1)
        var bestIndex = 0
        for (i in 0..steps) {
            val left: Double = expected - margin + i * step
            // Mean brightness over a sync-long window minus mean brightness over the flank that
            // follows it. The score is highest where a dark pulse ends at a rising edge.
            scores[i] = buffer.brightnessSum(left, left + syncWidth) / syncWidth - buffer.brightnessSum(left + syncWidth, left + syncWidth + flankWidth) / flankWidth
            // The strict comparison keeps the earliest of equal scores.
            if (scores[i] > scores[bestIndex]) {
                bestIndex = i
            }
        }
        // A best score below 0.5 records no sync for this line.
        if (scores[bestIndex] < 0.5) {
            return
        }
        var peak: Double = bestIndex.toDouble()
        // A parabola through the best score and its two neighbours moves the peak by at most half
        // a step. With scores 0.6, 0.9, 0.8: second = −0.4, and the shift is (0.6 − 0.8)·0.5 /
        // −0.4 = +0.25.
        if (bestIndex >= 1 && bestIndex < steps) {
            val left: Double = scores[bestIndex - 1]
            val centre: Double = scores[bestIndex]
            val right: Double = scores[bestIndex + 1]
            val second: Double = left - 2.0 * centre + right
            if (second < 0.0) {
                peak += Math.max(-0.5, Math.min(0.5, (left - right) * 0.5 / second))
            }
        }
        val position: Double = expected - margin + peak * step
        // Stored even when it is far from the expected position; fitSyncLine's second pass filters
        // such values.
        sess.syncPositions[lineIndex] = position
        sess.image.syncPulseCount = sess.image.syncPulseCount + 1
        // A sync counts as reliable only within 2 ms of where the current timing expects it.
        val reliable: Boolean = scores[bestIndex] >= 0.5 && Math.abs(position - expected) <= 2.0 * outputSamplesPerMs
        // lastSyncTime and streakStart move only when the previous line was also reliable, so a
        // single isolated pulse does not keep a session alive.
        if (reliable && sess.lastGoodLine == lineIndex - 1) {
            sess.lastSyncTime = position
            sess.streakStart = lineIndex
        }
        if (reliable) {
            sess.lastGoodLine = lineIndex
            sess.syncCount = sess.syncCount + 1
        }
    }

    private fun finishSession(sess: Session, reason: StopReason) {
        // A session that never streamed ends with no callbacks.
        if (!sess.streaming) {
            discardSession(sess)
            return
        }
        // Cleared before the callbacks run.
        session = null
        val image: Image = sess.image
        val complete: Boolean = reason == StopReason.COMPLETE && sess.image.hasVisHeader
        // Unless the session completed with a VIS header, the image is cut after line streakStart;
        // with no streak at all, nothing is kept.
        val lineLimit: Int = if (complete) sess.decodedLines else Math.min(sess.decodedLines, sess.streakStart + 1)
        // One last timing fit, then every kept line is decoded again so earlier lines use the
        // final clock estimate.
        adjustTiming(sess)
        for (line in 0 until lineLimit) {
            decodeLine(sess, line)
        }
        val decoded: Int = lineLimit * sess.mode.linesPerScan
        // Every pixel past the kept rows is set to the same fixed colour value.
        image.pixels.fill(-16777216, decoded * sess.mode.width, image.pixels.size)
        image.lineCount = decoded
        image.stopReason = reason
        val endPos: Double = sess.position + lineLimit * sess.lineDuration
        // Time buffered after the image's end; it is 0 for an interrupt.
        image.trailingMs = if (reason == StopReason.INTERRUPTED) 0.0 else Math.max(0.0, (buffer.getEndIndex() - endPos) / outputSamplesPerMs)
        searchPos = Math.max(searchPos, endPos)
        scanCursor = Math.max(scanCursor, endPos)
        inSync = false
        recentPeaks.clear()
        // Resets the centre so that searching works on raw frequencies again.
        buffer.setCenter(0.0, setAdj = false)
        if (decoded > 0) {
            listener.onLinesReady(image, 0, decoded - 1)
        }
        listener.onComplete(image)
    }

    /**
     * Like finishSession but with no callbacks. Both cursors move past the lines decoded so far.
     */
    private fun discardSession(sess: Session) {
        session = null
        buffer.setCenter(0.0, setAdj = false)
        val endPos: Double = sess.position + sess.decodedLines * sess.lineDuration
        searchPos = Math.max(searchPos, endPos)
        scanCursor = Math.max(scanCursor, endPos)
        inSync = false
        recentPeaks.clear()
    }

    private fun fillEdges(pixels: FloatArray, segMs: Double, startSep: Boolean, endSep: Boolean) {
        // The guard is the number of pixels covering 0.6 ms, at most a quarter of the line; 0.2 ms
        // per pixel gives 3.
        val guard = (0.6 / segMs).toInt().coerceIn(0, pixels.size / 4)
        if (guard == 0) {
            return
        }
        // Next to a separator, the edge pixels are overwritten with the nearest pixel inside the
        // guard.
        if (endSep) {
            val end: Float = pixels[pixels.size - 1 - guard]
            for (x in pixels.size - guard until pixels.size) {
                pixels[x] = end
            }
        }
        if (startSep) {
            val start: Float = pixels[guard]
            for (x in 0 until guard) {
                pixels[x] = start
            }
        }
    }

    // Three-tap median filter; the end values are kept.
    private fun median3(values: FloatArray): FloatArray {
        if (values.size < 3) {
            // Lines shorter than three pixels are returned as the same array, unfiltered.
            return values
        }
        val out = FloatArray(values.size)
        out[0] = values[0]
        out[values.size - 1] = values[values.size - 1]
        for (i in 1 until values.size - 1) {
            val a: Float = values[i - 1]
            val b: Float = values[i]
            val c: Float = values[i + 1]
            // Median of a, b and c without sorting.
            out[i] = Math.max(Math.min(a, b), Math.min(Math.max(a, b), c))
        }
        return out
    }

    /**
     * startTime is the data start as a buffer position; level is the frequency offset to centre
     * on.
     */
    private class ModeHit(val mode: SstvMode, val startTime: Double, val level: Double)

    /**
     * time and duration are in output samples; frequency is in Hz.
     */
    private class SyncPeak(val time: Double, val duration: Double, val frequency: Double)

    /**
     * Inner class, so it can read outputSamplesPerMs.
     */
    private inner class Session(val mode: SstvMode, position: Double, streamingInit: Boolean) {
        val image: Image = Image(mode, streamingInit)
        /**
         * Per-channel row arrays, each created on first use.
         */
        val channelData: HashMap<Channel, Array<FloatArray?>> = HashMap()
        /**
         * Nominal scan length in output samples; lineDuration starts equal to it and is refitted.
         */
        val lineTime: Double = mode.scanLength * outputSamplesPerMs
        /**
         * Buffer position where scan 0 starts, updated by adjustTiming.
         */
        var position: Double = position
        var lineDuration: Double = lineTime
        /**
         * NaN marks a line whose sync was not found.
         */
        val syncPositions: DoubleArray = DoubleArray(mode.scanCount) { Double.NaN }
        var decodedLines: Int = 0
        var lastSyncTime: Double = position
        /**
         * -1 means no streak yet and no reliable line yet.
         */
        var streakStart: Int = -1
        var lastGoodLine: Int = -1
        var streaming: Boolean = streamingInit
        var syncCount: Int = 0

        /**
         * Arrays have mode.height rows, so scan rows and output rows share one index space.
         */
        fun getChannelLines(channel: Channel): Array<FloatArray?> {
            val existing: Array<FloatArray?>? = channelData[channel]
            if (existing != null) {
                return existing
            }
            val lines = arrayOfNulls<FloatArray>(mode.height)
            channelData[channel] = lines
            return lines
        }
    }

    // Sliding window of demodulated samples with prefix sums of frequency and sync brightness.
    private class SampleBuffer {
        /**
         * Absolute sample index of element 0; it grows as old data is dropped.
         */
        private var startIndex: Long = 0
        private var count: Int = 0
        private var demodValues: FloatArray = FloatArray(65536)
        private var inPhase: FloatArray = FloatArray(65536)
        private var quadrature: FloatArray = FloatArray(65536)
        /**
         * Frequency as read: raw, or centre-subtracted and clamped while centred.
         */
        private var adjFreq: FloatArray = FloatArray(65536)
        /**
         * Prefix sums one longer than the data: cum[i] is the sum of values 0 to i − 1, so any
         * span's sum is a difference of two entries.
         */
        private var cumFreq: DoubleArray = DoubleArray(65537)
        private var cumBrightness: DoubleArray = DoubleArray(65537)
        var centerFreq: Double = 0.0
            private set
        private var centered: Boolean = false

        fun getStartIndex(): Long {
            return startIndex
        }

        fun getEndIndex(): Double {
            return (startIndex + count).toDouble()
        }

        fun append(src: FloatArray, srcI: FloatArray, srcQ: FloatArray, n: Int) {
            // Grows to double size, or more if needed; the prefix arrays keep one extra slot.
            if (count + n >= adjFreq.size) {
                val capacity: Int = Math.max(adjFreq.size * 2, count + n + 1)
                demodValues = demodValues.copyOf(capacity)
                inPhase = inPhase.copyOf(capacity)
                quadrature = quadrature.copyOf(capacity)
                adjFreq = adjFreq.copyOf(capacity)
                cumFreq = cumFreq.copyOf(capacity + 1)
                cumBrightness = cumBrightness.copyOf(capacity + 1)
            }
            for (i in 0 until n) {
                demodValues[count] = src[i]
                inPhase[count] = srcI[i]
                quadrature[count] = srcQ[i]
                // Must run in index order, because updateAt reads cum[count] written for the
                // previous sample.
                updateAt(count)
                count++
            }
        }

        fun discardBefore(timeMs: Double) {
            // The argument is compared with sample indices. A negative drop, or one under 32768
            // samples, does nothing, which keeps copying infrequent.
            val drop: Int = Math.min((Math.floor(timeMs) - startIndex).toLong(), count.toLong()).toInt()
            if (drop < 32768) {
                return
            }
            System.arraycopy(demodValues, drop, demodValues, 0, count - drop)
            System.arraycopy(inPhase, drop, inPhase, 0, count - drop)
            System.arraycopy(quadrature, drop, quadrature, 0, count - drop)
            System.arraycopy(adjFreq, drop, adjFreq, 0, count - drop)
            System.arraycopy(cumFreq, drop, cumFreq, 0, count - drop + 1)
            System.arraycopy(cumBrightness, drop, cumBrightness, 0, count - drop + 1)
            count -= drop
            startIndex += drop
            // Rebases the prefix sums to start at zero; differences, and so every averaged result,
            // stay the same.
            val baseFreq: Double = cumFreq[0]
            val baseBrightness: Double = cumBrightness[0]
            for (i in 0..count) {
                cumFreq[i] -= baseFreq
                cumBrightness[i] -= baseBrightness
            }
        }

        fun averageFreq(start: Double, end: Double): Double {
            val span: Double = end - start
            // A zero-width window returns the single sample at start, clamped into range.
            if (span < 1.0E-9) {
                val idx: Int = (Math.floor(start - startIndex)).toInt().coerceIn(0, Math.max(0, count - 1))
                return adjFreq[idx].toDouble()
            }
            // Difference of interpolated prefix sums divided by the width gives the mean
            // frequency, including fractional ends.
            return (interpolate(cumFreq, end, toBrightness = false) - interpolate(cumFreq, start, toBrightness = false)) / span
        }

        fun setCenter(freq: Double, setAdj: Boolean) {
            // Recomputing is O(count), so an unchanged setting returns early.
            if (freq == centerFreq && setAdj == centered) {
                return
            }
            centerFreq = freq
            centered = setAdj
            for (i in 0 until count) {
                updateAt(i)
            }
        }

        /**
         * Sum of brightness over the span in samples; callers divide by the width to get a mean.
         */
        fun brightnessSum(start: Double, end: Double): Double {
            return interpolate(cumBrightness, end, toBrightness = true) - interpolate(cumBrightness, start, toBrightness = true)
        }

        // Normalized energy of the I/Q signal mixed down by the tone's offset from 1700.
        fun toneEnergy(start: Double, end: Double, freq: Double, samplesPerMs: Double): Double {
            var sumI = 0.0
            var sumQ = 0.0
            // Window indices are clamped to the stored data; an empty window gives 0.
            val first: Int = Math.min(Math.max(Math.floor(start - startIndex), 0.0).toInt(), count)
            val last: Int = Math.min(Math.max(Math.floor(end - startIndex), 0.0).toInt(), count)
            if (last <= first) {
                return 0.0
            }
            // Phase step per sample that shifts the tone, taken relative to Demodulator.CENTER_HZ,
            // down to 0 Hz. The rate is 1000·samplesPerMs samples per second.
            val step: Double = -2.0 * Math.PI * (freq - Demodulator.CENTER_HZ) / (1000.0 * samplesPerMs)
            val stepReal: Double = Math.cos(step)
            val stepImag: Double = Math.sin(step)
            // The rotator advances by complex multiplication instead of calling cos and sin for
            // every sample.
            var rotReal: Double = 1.0
            var rotImag: Double = 0.0
            for (i in first until last) {
                val re: Double = inPhase[i].toDouble()
                val im: Double = quadrature[i].toDouble()
                sumI += re * rotReal - im * rotImag
                sumQ += re * rotImag + im * rotReal
                val t: Double = rotReal * stepReal - rotImag * stepImag
                rotImag = rotReal * stepImag + rotImag * stepReal
                rotReal = t
            }
            val span: Double = (last - first).toDouble()
            // Dividing by span squared gives the squared mean amplitude, so windows of different
            // lengths compare.
            return (sumI * sumI + sumQ * sumQ) / (span * span)
        }

        private fun interpolate(cum: DoubleArray, position: Double, toBrightness: Boolean): Double {
            // Positions outside the buffer are clamped to its ends.
            val offset: Double = (position - startIndex).coerceIn(0.0, count.toDouble())
            val index: Int = Math.floor(offset).toInt()
            if (index >= count) {
                return cum[count]
            }
            val frac: Double = offset - index
            val f: Double = if (toBrightness) brightness(adjFreq[index]).toDouble() else adjFreq[index].toDouble()
            // The prefix sum at index plus the fractional part of that sample's value.
            return cum[index] + frac * f
        }

        private fun updateAt(i: Int) {
            // While centred, the centre is subtracted and the result is clamped to 1000–2400 Hz.
            val f: Float = if (centered) {
                (demodValues[i] - centerFreq).coerceIn(1000.0, 2400.0).toFloat()
            } else {
                demodValues[i]
            }
            adjFreq[i] = f
            cumFreq[i + 1] = cumFreq[i] + f
            cumBrightness[i + 1] = cumBrightness[i] + brightness(f)
        }

        private fun brightness(f: Float): Float {
            // Linear from 0 at 1450 Hz to 1 at 1200 Hz and below; 1325 Hz gives 0.5, the sync
            // threshold used by scanForSync and detectSyncPulse.
            return ((1450.0f - f) / 250.0f).coerceIn(0.0f, 1.0f)
        }

        companion object {
        }
    }

    companion object {
    }
}
