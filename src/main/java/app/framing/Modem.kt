package app.framing

import kotlin.math.abs

/**
 * Receive path from audio samples through demodulation and frame decoding to KISS frames,
 * plus the transmit path from KISS input back to audio. Each demodulator config runs its own
 * [ToneDemodulator], which feeds one [FrameDecoder] per level/tone-offset combination.
 */
class Modem(
    private val sampleRate: Int,
    demodConfigs: List<ToneDemodulator.DemodProfile>? = null,
    searchEnabled: Boolean = true,
    minSyncRuns: Int = 32,
    maxIterations: Int = 12,
    pairCount: Int = 1,
    tripleCount: Int = 6,
    val mode: RadioMode = RadioMode.vhf1200,
    emitting: Boolean = true,
    candidateCount: Int = 4,
    private val onKissFrame: (ByteArray) -> Unit,
) {
    companion object {
        /** Default level set for the non-HF configs: -8 to 14 in steps of 1. */
        private val wideGainsDb: List<Double> = List(23) { it - 8.0 }

        /** Six levels spread over the same range as [wideGainsDb]. */
        private val sparseGainsDb: List<Double> = List(6) { it * 4.4 - 8.0 }

        /** Non-HF receiver configs, one per filter shape, over [wideGainsDb]. */
        val wideConfigs: List<ToneDemodulator.DemodProfile> = listOf(
            buildWideProfile(label = "flat"),
            buildWideProfile(window = 1.5, tilt = 0.5f, label = "boost 0.5, long"),
            buildWideProfile(window = 1.5, tilt = 0.8f, tiltSections = 2, label = "boost 0.8 x2, long"),
            buildWideProfile(tilt = -0.5f, label = "cut 0.5"),
            buildWideProfile(phaseGain = 0.12, label = "flat, slow clock"),
            buildWideProfile(tilt = 0.8f, tiltSections = 2, label = "boost 0.8 x2"),
        )

        /** Two non-HF receiver configs over [sparseGainsDb]. */
        val demodulator: List<ToneDemodulator.DemodProfile> = listOf(
            buildWideProfile(tones = sparseGainsDb, label = "flat"),
            buildWideProfile(window = 1.5, tilt = 0.8f, tiltSections = 2, tones = sparseGainsDb, label = "boost 0.8 x2, long"),
        )

        /** Default HF tone offsets: -100 to 100 in steps of 25. */
        val spacedOffsets: List<Double> = List(9) { it * 25.0 - 100.0 }

        /** HF tone offsets -80 to 80 in steps of 40. */
        private val coarseOffsets: List<Double> = List(5) { it * 40.0 - 80.0 }

        private val defaultLevels: List<Double> = listOf(-3.0, 0.0, 3.0)

        /** HF configs over [defaultLevels] and [spacedOffsets]. */
        val hfConfigs: List<ToneDemodulator.DemodProfile> = listOf(
            buildHfProfile(1.5, label = "hf"),
            buildHfProfile(1.2, label = "hf, short"),
        )

        /** A single HF config with one level and [coarseOffsets]. */
        val hfLongConfigs: List<ToneDemodulator.DemodProfile> =
            listOf(buildHfProfile(1.5, listOf(0.0), coarseOffsets, "hf"))

        /** Demod-config builder for [RadioMode.hf300], spanning that mode's band. */
        private fun buildHfProfile(
            window: Double,
            levels: List<Double> = defaultLevels,
            tones: List<Double> = spacedOffsets,
            label: String,
        ) = ToneDemodulator.DemodProfile(
            bandLow = RadioMode.hf300.lowCutHz,
            bandHigh = RadioMode.hf300.highCutHz,
            spaceGainsDb = levels, toneOffsetsHz = tones,
            window = window, coefRate = 0.5f, decayRate = 0.0004f,
            phaseGain = 0.28, label = label,
        )

        /** Demod-config builder for the non-HF modes, over a 900–2700 Hz band. */
        private fun buildWideProfile(
            window: Double = 1.2, tilt: Float = 0f, tiltSections: Int = 1,
            phaseGain: Double = 0.28, tones: List<Double> = wideGainsDb, label: String,
        ) = ToneDemodulator.DemodProfile(
            tilt = tilt, tiltSections = tiltSections, bandLow = 900.0, bandHigh = 2700.0,
            window = window, coefRate = 0.7f, phaseGain = phaseGain,
            spaceGainsDb = tones, label = label,
        )

        /**
         * The demodulator configs for a mode: [hfConfigs] or [hfLongConfigs] for
         * [RadioMode.hf300], otherwise [wideConfigs] or [demodulator], chosen by [compact].
         */
        fun selectConfigs(mode: RadioMode, compact: Boolean): List<ToneDemodulator.DemodProfile> =
            when {
                // With compact set, the two HF configs give 3 levels × 9 offsets = 27 decoders
                // each. Otherwise a single config gives 1 × 5 = 5 decoders.
                mode == RadioMode.hf300 -> if (compact) hfConfigs else hfLongConfigs
                compact -> wideConfigs
                else -> demodulator
            }
    }

    private class DemodChain(
        val demodulator: ToneDemodulator,
        /** One per level/tone-offset combination of the chain's config. */
        val decoders: List<FrameDecoder>,
    )

    /**
     * When no configs are given, the compact set for the mode is used.
     */
    private val demodConfigs: List<ToneDemodulator.DemodProfile> =
        demodConfigs ?: selectConfigs(mode, true)

    private val demodChains: List<DemodChain> = this.demodConfigs.map { config ->
        val offsetCount = config.spaceGainsDb.size * config.toneOffsetsHz.size
        // The decoders' callbacks need the demodulator, which is built after them.
        lateinit var demodulator: ToneDemodulator
        val decoders = List(offsetCount) {
            lateinit var decoder: FrameDecoder
            FrameDecoder(
                searchEnabled = searchEnabled, minSyncRuns = minSyncRuns,
                maxIterations = maxIterations, tripleCount = tripleCount,
                pairCount = pairCount, trackBits = emitting,
                candidateCount = candidateCount,
            ) { bytes ->
                handleFrame(bytes, decoder.emitting, decoder.frameCode, decoder.frameErrors, demodulator)
            }.also { decoder = it }
        }
        /**
         * The index passed to this callback addresses [decoders] and must stay below the level
         * count times the offset count.
         */
        demodulator = ToneDemodulator(sampleRate, config, mode) { index, bit, confidence ->
            decoders[index].onSample(bit, confidence)
        }
        DemodChain(demodulator = demodulator, decoders = decoders)
    }

    /** Every frame decoder across chains; their error counts drive carrier detection. */
    private val decoders: List<FrameDecoder> = demodChains.flatMap { it.decoders }

    /**
     * Per chain, the decoder for the level and tone offset closest to zero; their byte
     * counts drive [isBusy].
     */
    private val primaryDecoders: List<FrameDecoder> =
        this.demodConfigs.zip(demodChains) { config, chain ->
            var primaryGain = 0
            // A strict comparison keeps the first index on ties. For [sparseGainsDb] (-8,
            // -3.6, 0.8, 5.2, 9.6, 14) the closest is 0.8, at index 2.
            for (index in config.spaceGainsDb.indices) {
                if (abs(config.spaceGainsDb[index]) < abs(config.spaceGainsDb[primaryGain])) primaryGain = index
            }
            var primaryOffset = 0
            for (index in config.toneOffsetsHz.indices) {
                if (abs(config.toneOffsetsHz[index]) < abs(config.toneOffsetsHz[primaryOffset])) primaryOffset = index
            }
            // Decoders are laid out offset-major: offset index times level count plus level index.
            // For [hfConfigs], level 0.0 is index 1 of 3 and offset 0 is index 4 of 9, so this
            // picks decoder 13.
            chain.decoders[primaryOffset * config.spaceGainsDb.size + primaryGain]
        }

    init {
        // This also guarantees that [peakLevel]'s maxOf has a chain to read.
        require(demodChains.isNotEmpty()) { "a modem needs at least one demodulator" }
    }

    private val hdlcEncoder = HdlcEncoder()
    private val modulator = Modulator(sampleRate, mode)
    private val kissDecoder = Kiss.Decoder()

    // KISS transmit parameters.
    private var txDelay = 50
    private var txTail = 3
    /**
     * Set by the KISS P and SlotTime commands in [encode], and read-only from outside.
     */
    var persistence = 63; private set
    var slotTime = 10; private set

    /** Sample count until which the channel counts as busy. */
    private var busyUntil = 0L

    /** Carrier events: counted on decoder error activity, taken back when a decode follows. */
    var carrierEvents = 0; private set

    /** Sample count of the last counted carrier event, or -1 once a decode took it back. */
    private var lastSquelchOpen = -1L

    private var lastActivity = 0
    /**
     * A value of -1 means no frame has been decoded yet.
     */
    private var lastDecodeTime = -1L

    var fecCheckBytes = 0
    private var sampleCount = 0L
    private var lastLockSum = 0
    /**
     * Half a second plus 2040 bits of air time. At 48000 Hz and 1200 baud that is 24000 + 81600 =
     * 105600 samples.
     */
    private val dedupWindow = sampleRate * 500L / 1000L + (sampleRate * 2040 / mode.baudRate).toLong()

    /** A recently delivered frame with its sample range, for dedup. */
    private class RecentFrame(val frame: ByteArray, val start: Long, val end: Long)

    private val recentFrames = ArrayDeque<RecentFrame>()

    private var nextCarrierAllowed = 0L

    /** Stats: frames delivered, and those whose decoder reported them as errored. */
    var frameCount = 0; private set
    var crcFailures = 0; private set

    /** The demodulator's quality estimate at the most recently delivered frame. */
    var lastToneOffsetHz: Double? = null; private set

    /** FX.25 frames delivered, and how many of them had bytes corrected. */
    var fecFrames = 0; private set; var fecCorrectedFrames = 0; private set
    /** One human-readable repair message awaiting pickup. */
    private var pendingStatus: String? = null

    /** Returns the pending repair message, if any, and clears it. */
    fun consumeStatus(): String? = pendingStatus.also { pendingStatus = null }

    /**
     * Parse transmit KISS bytes, then frame the payloads and modulate to audio.
     * Also updates the KISS parameter state. Returns null if nothing transmittable.
     */
    fun encode(bytes: ByteArray, count: Int = bytes.size): ShortArray? {
        val payloads = mutableListOf<ByteArray>()
        for (frame in kissDecoder.feed(bytes, count)) {
            when (frame.command) {
                // The parameter byte is read as unsigned, 0 to 255. A parameter frame without data
                // leaves the value unchanged.
                1 -> frame.data.firstOrNull()?.let { txDelay = it.toInt() and 0xFF } // TXDELAY
                2 -> frame.data.firstOrNull()?.let { persistence = it.toInt() and 0xFF } // P
                3 -> frame.data.firstOrNull()?.let { slotTime = it.toInt() and 0xFF } // SlotTime
                4 -> frame.data.firstOrNull()?.let { txTail = it.toInt() and 0xFF } // TXtail
                // Empty data frames are dropped and never transmitted.
                0 -> if (frame.data.isNotEmpty()) payloads.add(frame.data) // data frame
                else -> {}
            }
        }
        // Input carrying only parameter commands, or partial frames, produces no audio.
        if (payloads.isEmpty()) return null
        // The mode converts TXDELAY/TXTAIL into flag counts.
        val bits = hdlcEncoder.encodePayloads(
            payloads, mode.byteCapacity(txDelay), mode.byteCapacity(txTail), fecCheckBytes,
        )
        return modulator.modulate(bits)
    }

    val isBusy: Boolean get() = sampleCount < busyUntil
    val peakLevel: Float get() = demodChains.maxOf { it.demodulator.averageLevel }

    /** Process a buffer of mono PCM samples, calling [onKissFrame] for each KISS-encoded decoded frame. */
    fun feedSamples(buffer: ShortArray, validCount: Int) {
        // A decode during this buffer shows up as frameCount rising above this snapshot.
        val framesBefore = frameCount
        for (chain in demodChains) chain.demodulator.processSamples(buffer, validCount)
        // The count advances only after every chain has processed the buffer, so frames delivered
        // during it are stamped with the previous buffer's end. Duplicates from different chains
        // in one buffer therefore share the same time.
        sampleCount += validCount

        // Byte progress on the primary decoders keeps the channel busy for another 300 ms.
        val lockActivity = primaryDecoders.sumOf { it.byteCount }
        if (lockActivity != lastLockSum) {
            lastLockSum = lockActivity
            // 300 ms of samples, which is 14400 at 48000 Hz.
            busyUntil = sampleCount + sampleRate * 300 / 1000
        }

        // Error activity on any decoder counts as a carrier event unless it trails a decode;
        // a decode shortly after a counted event takes that event back.
        val blipGap = sampleRate / 2 + validCount
        val frameDecoded = frameCount > framesBefore
        val errors = decoders.sumOf { it.errorCount }
        val moved = errors != lastActivity
        // The sum is refreshed even on buffers with a decode, so errors raised while decoding are
        // not counted as a carrier event in the next buffer.
        lastActivity = errors
        if (frameDecoded) {
            lastDecodeTime = sampleCount
            val decoded = lastDecodeTime
            val opened = lastSquelchOpen
            // Only the most recent counted event can be taken back, and only once, since the
            // marker is reset to -1.
            if (opened >= 0 && decoded - opened <= blipGap) {
                carrierEvents--
                lastSquelchOpen = -1
            }
        } else if (moved) {
            val since = lastDecodeTime
            if (since >= 0 && sampleCount - since <= blipGap) return // activity trailing a decode
            if (sampleCount >= nextCarrierAllowed) {
                carrierEvents++
                lastSquelchOpen = sampleCount
                nextCarrierAllowed = sampleCount + sampleRate / 2 // at most one event per half second
            }
        }
    }

    /** Counts and delivers one decoded frame unless it duplicates a recent one. */
    private fun handleFrame(
        bytes: ByteArray, flipRecovered: Boolean,
        frameCode: FrameCodec.CodeSpec?, frameErrors: Int,
        demodulator: ToneDemodulator,
    ) {
        // The dedup window grows by an FX.25 code block's air time.
        val blockAirtime = frameCode?.let { (it.length * 8 * sampleRate / mode.baudRate).toLong() } ?: 0L
        val dedupWindow = sampleRate * 500L / 1000 + blockAirtime
        if (isDuplicate(bytes, dedupWindow)) return
        frameCount++
        if (flipRecovered) crcFailures++
        if (frameCode != null) {
            fecFrames++
            if (frameErrors > 0) {
                fecCorrectedFrames++
                pendingStatus = "FX.25 $frameCode corrected $frameErrors " +
                    "byte${if (frameErrors == 1) "" else "s"}"
            }
        }
        // The quality comes from the chain whose decoder delivered this frame.
        lastToneOffsetHz = demodulator.estimateTone()
        onKissFrame(Kiss.encodeFrame(bytes))
    }

    private fun isDuplicate(bytes: ByteArray, dedupWindow: Long): Boolean {
        // Pruning uses the property window rather than the per-frame one. It stops at the first
        // head entry still in range, so a later expired entry can stay until the cap removes it.
        while (!recentFrames.isEmpty() && recentFrames.first().end < sampleCount - this.dedupWindow)
            recentFrames.removeFirst()
        // Same bytes count as a duplicate while the earlier frame's window is still open,
        // or when it started within this frame's window.
        val now = sampleCount
        if (recentFrames.any {
                it.frame.contentEquals(bytes) &&
                    (it.end >= now || it.start >= now - dedupWindow)
            }
        ) return true
        recentFrames.addLast(RecentFrame(bytes, now, now + dedupWindow))
        // At most 32 recent frames are kept, and the oldest are dropped even if their window is
        // still open.
        while (recentFrames.size > 32) recentFrames.removeFirst()
        return false
    }
}
