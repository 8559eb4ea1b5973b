package app.framing

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Two-tone FSK demodulator. Sliding quadrature correlators measure the mark and
 * space tones at every tone offset of the profile. One adaptive slicer per
 * (space gain, tone offset) pair turns them into bits, each slicer with its own
 * bit clock. [estimateTone] reports which tone offset fits the received signal best.
 */
class ToneDemodulator(
    sampleRate: Int,
    private val profile: DemodProfile,
    private val mode: RadioMode,
    private val onSymbol: (sliceIndex: Int, bit: Boolean, softLevel: Float) -> Unit,
) {
    /**
     * Tuning knobs for one demodulator; one profile can yield many slices through its gain and
     * offset lists.
     */
    data class DemodProfile(
        /** 0 = flat; positive applies first-difference pre-emphasis, negative a one-pole low-pass. */
        val tilt: Float = 0f,
        /** Number of cascaded first-order [tilt] sections. */
        val tiltSections: Int = 1,
        /** Band-pass edges in Hz on the decimated signal; used only when 0 < bandLow < bandHigh. */
        val bandLow: Double = 0.0,
        val bandHigh: Double = 0.0,
        /** Correlation lane length in bit periods. */
        val window: Double = 1.0,
        /** Smoothing rate of each slice's normalized mark-minus-space signal. */
        val coefRate: Float = 0.5f,
        /** Peak-tracker rates toward a new extreme and back toward the signal. */
        val attackRate: Float = 0.15f,
        val decayRate: Float = 0.0008f,
        /** On each bit transition the bit-clock phase moves toward [phaseTarget] by [phaseGain]. */
        val phaseGain: Double = 0.18,
        val phaseTarget: Double = 0.5,
        /** Space-channel gain ladder in dB: one decoded slice per (gain, offset) pair.
         *  Offsets come from [toneOffsetsHz]. */
        val spaceGainsDb: List<Double> = listOf(0.0),
        /** Offsets in Hz added to both the mark and the space tone; each is correlated separately. */
        val toneOffsetsHz: List<Double> = listOf(0.0),
        val label: String = "",
    ) {
        override fun toString() = label.ifEmpty {
            "tilt %.2f band %.0f-%.0f win %.2f x%d".format(tilt, bandLow, bandHigh, window, spaceGainsDb.size)
        }
    }

    private val decimator = DecimatingFilter(
        inputRate = sampleRate,
        targetRate = mode.sampleRate,
        cutoffHz = mode.decimationCutoffHz,
        taps = mode.decimationTaps,
    )

    /** Actual decimated rate (an integer ratio rarely lands exactly on the target). */
    private val decimatedRate = decimator.outputRate
    /**
     * Band edges are divided by the decimated rate to get cycles per sample, e.g. 900 Hz at 12000
     * Hz gives 0.075.
     */
    private val postFilter = if (profile.bandLow > 0 && profile.bandHigh > profile.bandLow)
        FirFilter(FirDesigner.INSTANCE.bandPass(mode.bandpassTaps, profile.bandLow / decimatedRate, profile.bandHigh / decimatedRate))
    else null

    /** Correlation lane length in decimated samples. */
    private val laneSamples = Math.round(decimatedRate / mode.baudRate * profile.window).toInt().coerceAtLeast(4)

    private val toneCount = profile.toneOffsetsHz.size
    private val sliceCount = profile.spaceGainsDb.size * toneCount

    // Reference tones per [toneOffset][lanePosition] for the quadrature correlators.
    private val sinMark = FloatArray(laneSamples * toneCount)
    /**
     * Flattened tone-major: tone t occupies [t * laneSamples, (t + 1) * laneSamples).
     */
    private val cosMark = FloatArray(laneSamples * toneCount)
    private val sinSpace = FloatArray(laneSamples * toneCount)
    private val cosSpace = FloatArray(laneSamples * toneCount)

    /** Per-tone mark and space correlator magnitudes of the current lane. */
    private val markLevel = FloatArray(toneCount)
    private val spaceLevel = FloatArray(toneCount)

    // Smoothing rate of the per-tone imbalance: a time constant of half a second.
    private val imbalanceAlpha = (1.0 / (decimatedRate * 0.5)).toFloat()

    // Ring of the most recent lane of samples.
    private val sampleRing = FloatArray(laneSamples)
    /**
     * After each write this points at the oldest sample of the lane.
     */
    private var writeIndex = 0

    /**
     * At least one section, even when tiltSections is zero or negative.
     */
    private val tiltState = FloatArray(profile.tiltSections.coerceAtLeast(1))

    private val gainLinear = FloatArray(sliceCount) { i ->
        10.0.pow(profile.spaceGainsDb[i % profile.spaceGainsDb.size] / 20.0).toFloat()
    }

    private val sliceSignal = FloatArray(sliceCount)
    /**
     * Starting peaks at ±0.1 give a threshold of 0 and a non-zero span before any signal arrives.
     */
    private val peakHigh = FloatArray(sliceCount) { 0.1f }
    private val peakLow = FloatArray(sliceCount) { -0.1f }
    private val phase = DoubleArray(sliceCount)
    private val lastBit = BooleanArray(sliceCount) { true }
    /**
     * Fraction of a bit per decimated sample: 1200 / 12000 = 0.1, so one symbol every 10 samples.
     */
    private val phaseStep = mode.baudRate / decimatedRate

    init {
        // Both spaceGainsDb and toneOffsetsHz must be non-empty; estimateTone also reads
        // toneOffsetsHz[0].
        require(sliceCount > 0) { "a demodulator needs at least one slice" }
        for (toneIndex in 0 until toneCount) {
            val markHz = mode.markHz + profile.toneOffsetsHz[toneIndex]
            val spaceHz = mode.spaceHz + profile.toneOffsetsHz[toneIndex]
            for (n in 0 until laneSamples) {
                // References start at phase 0 on the oldest lane sample, matching the correlation
                // order; the magnitude taken later makes the carrier phase irrelevant.
                val markAngle = markHz * (2.0 * PI) * n / decimatedRate
                val spaceAngle = 2.0 * PI * spaceHz * n / decimatedRate
                cosMark[laneSamples * toneIndex + n] = cos(markAngle).toFloat()
                sinMark[laneSamples * toneIndex + n] = sin(markAngle).toFloat()
                cosSpace[laneSamples * toneIndex + n] = cos(spaceAngle).toFloat()
                sinSpace[laneSamples * toneIndex + n] = sin(spaceAngle).toFloat()
            }
        }
    }

    /** Slowly smoothed mark + space level of the first tone offset, per lane sample. */
    var averageLevel = 0f
        private set

    private fun applyTilt(input: Float): Float {
        // Flat tilt skips the sections entirely, so their state stays untouched.
        if (profile.tilt == 0f) return input
        var sample = input
        // Positive tilt: first-difference pre-emphasis per section; negative tilt: one-pole low-pass per section.
        for (section in tiltState.indices) {
            // Positive tilt gives y = x[n] - tilt * x[n-1], e.g. tilt 0.9 removes 90% of the
            // previous sample. Negative tilt gives y = (1 - c) * x + c * y[n-1], which has unity
            // gain at DC.
            sample = if (profile.tilt > 0f) {
                val y = sample - profile.tilt * tiltState[section]
                tiltState[section] = sample
                y
            } else {
                val coefficient = -profile.tilt
                val y = (1f - coefficient) * sample + coefficient * tiltState[section]
                tiltState[section] = y
                y
            }
        }
        return sample
    }

    private fun processSample(sample: Float) {
        sampleRing[writeIndex] = sample
        writeIndex = if (writeIndex + 1 == laneSamples) 0 else writeIndex + 1

        // Correlate the lane (oldest sample first) against the mark and space
        // references of every tone offset.
        for (toneIndex in 0 until toneCount) {
            val base = toneIndex * laneSamples
            var c = 0f; var s = 0f; var cp = 0f; var sp = 0f
            // Start at the oldest sample so lane position n lines up with reference index n.
            var ring = writeIndex
            for (n in 0 until laneSamples) {
                val center = sampleRing[ring]
                ring = if (ring + 1 == laneSamples) 0 else ring + 1
                val t = base + n
                c += cosMark[t] * center; s += sinMark[t] * center
                cp += cosSpace[t] * center; sp += center * sinSpace[t]
            }
            // Quadrature magnitude, independent of the tone's phase within the lane.
            markLevel[toneIndex] = sqrt(c * c + s * s)
            spaceLevel[toneIndex] = sqrt(cp * cp + sp * sp)
        }

        // Smoothed |mark - space| / (mark + space) per tone: estimateTone's evidence.
        if (toneCount > 1) {
            for (toneIndex in 0 until toneCount) {
                val mark = markLevel[toneIndex]
                val space = spaceLevel[toneIndex]
                // The 1e-9 keeps silence from dividing by zero; the ratio stays within 0..1.
                imbalance[toneIndex] += (abs(mark - space) / (mark + space + 1e-9f) - imbalance[toneIndex]) * imbalanceAlpha
            }
        }
        // Uses tone offset 0 only, normalized per lane sample.
        averageLevel += ((markLevel[0] + spaceLevel[0]) / laneSamples - averageLevel) * 0.002f

        for (index in 0 until sliceCount) {
            val toneIndex = index / profile.spaceGainsDb.size
            val mark = markLevel[toneIndex]
            // Space magnitude scaled by this slice's gain rung.
            val space = spaceLevel[toneIndex] * gainLinear[index]
            // Normalized mark-minus-space in -1..1, so the decision does not depend on input
            // level.
            val signal = sliceSignal[index] + ((mark - space) / (mark + space + 1e-9f) - sliceSignal[index]) * profile.coefRate
            sliceSignal[index] = signal
            // Fast-attack, slow-decay envelopes of the slice signal; the bit threshold is their midpoint.
            if (signal > peakHigh[index]) peakHigh[index] += (signal - peakHigh[index]) * profile.attackRate
            else peakHigh[index] += (signal - peakHigh[index]) * profile.decayRate
            if (signal < peakLow[index]) peakLow[index] += (signal - peakLow[index]) * profile.attackRate
            else peakLow[index] += (signal - peakLow[index]) * profile.decayRate
            val threshold = (peakHigh[index] + peakLow[index]) * 0.5f
            val bit = signal > threshold
            // A bit transition pulls the clock toward phaseTarget: phase 0.9, target 0.5, gain
            // 0.18 gives 0.828. With target 0.5, the wrap at 1.0 falls half a bit after the edge.
            if (bit != lastBit[index]) {
                phase[index] += (profile.phaseTarget - phase[index]) * profile.phaseGain
                lastBit[index] = bit
            }
            phase[index] += phaseStep
            // One symbol per clock wrap; the bit reported is the current slicer decision.
            if (phase[index] >= 1.0) {
                phase[index] -= 1.0
                // span: half the high-low swing, so the soft level is 0 at the midline and 1 at a rail.
                val span = (peakHigh[index] - peakLow[index]) * 0.5f
                // Peaks 0.8 and -0.6 give threshold 0.1 and span 0.7; a signal of 0.45 yields 0.5.
                val decisionStrength = (abs(signal - threshold) / (span + 1e-9f)).coerceIn(0f, 1f)
                onSymbol(index, bit, decisionStrength)
            }
        }
    }

    /** Per-tone smoothed mark/space imbalance. */
    private val imbalance = FloatArray(toneCount)

    /**
     * The tone offset with the strongest mark/space imbalance, refined by a
     * three-point parabola through its neighbours.
     */
    fun estimateTone(): Double {
        if (toneCount < 2) return profile.toneOffsetsHz[0]
        // Strict > keeps the lowest index on ties.
        val best = (1 until toneCount).fold(0) { acc, t -> if (imbalance[t] > imbalance[acc]) t else acc }
        val bestTone = profile.toneOffsetsHz[best]
        // An edge offset has no neighbour on one side to fit a parabola.
        if (best == 0 || best == toneCount - 1) return bestTone
        val a = imbalance[best - 1].toDouble()
        val b = imbalance[best].toDouble()
        val c = imbalance[best + 1].toDouble()
        // A negative curvature means b is a local maximum.
        val curvature = a - 2 * b + c
        // No peak in the neighbourhood: keep the best tone itself.
        if (curvature >= 0.0) return bestTone
        val step = profile.toneOffsetsHz[best + 1] - bestTone
        // a=0.2, b=0.5, c=0.4 gives curvature -0.4 and a shift of +0.25 of the step toward c; the
        // shift is clamped to half a step.
        return bestTone + (0.5 * (a - c) / curvature).coerceIn(-0.5, 0.5) * step
    }

    fun processSamples(samples: ShortArray, count: Int) {
        for (i in 0 until count) {
            // Scales 16-bit PCM to -1..1.
            val raw = samples[i] / 32768f
            // DC-blocking high-pass before decimation.
            val highPassed = raw - previousSample + highPassState * 0.999f
            previousSample = raw
            highPassState = highPassed
            // The decimator returns null on samples it drops; only kept samples are shaped.
            val decimated = decimator.push(highPassed) ?: continue
            var shaped = applyTilt(decimated)
            postFilter?.let { shaped = it.filter(shaped) }
            processSample(shaped)
        }
    }

    /**
     * Declared after use, but initialized at construction, before any processSamples call.
     */
    private var previousSample = 0f
    private var highPassState = 0f
}
