package morse

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Tone detector built from a bank of Goertzel filters covering [minHz]..[maxHz], one bin per [binHz].
 * Every [hopSize] samples the bin energies are stored in a ring of [historySize] frames; from the averaged
 * history the strongest keyed tone is chosen and its interpolated frequency published as [pitch].
 * [isBroadband] is set while the last frames carry steady energy spread over the 1100-2400 Hz band
 * instead of one narrow tone; no pitch is estimated then.
 */
class PitchTracker(
    private val sampleRate: Double,
    private val minHz: Double,
    private val maxHz: Double,
) {
    // Goertzel filter bank
    private val hopSize = (0.04 * sampleRate).toInt().coerceAtLeast(16)
    /**
     * Each bin is an integer number of cycles per hop. Example: at 8000 Hz the hop is 320 samples
     * and binHz is 25 Hz; 300..2500 Hz gives firstBin 12 and 89 bins.
     */
    private val binHz = sampleRate / hopSize
    private val firstBin = ceil(minHz / binHz).toInt()
    private val binCount = (floor(maxHz / binHz).toInt() - firstBin + 1).coerceAtLeast(1)
    private val coefficients = DoubleArray(binCount) {
        2.0 * cos(2.0 * PI * (firstBin + it) * binHz / sampleRate)
    }
    private val s1 = DoubleArray(binCount)
    private val s2 = DoubleArray(binCount)
    private var sampleCount = 0

    // Frame history
    private val historySize = 100
    private val peakThreshold = 2.0  // minimum ratio of a peak bin to the noise floor
    private val history = Array(historySize) { FloatArray(binCount) }
    private var writeIndex = 0
    private var filledFrames = 0

    // Result
    @Volatile private var confidence = 0.0
    @Volatile var pitch: Double? = null
        private set
    val isBroadband get() = locked

    private val minBin = binOf(1100.0)
    private val maxBin = minOf(binOf(2400.0) + 1, binCount)
    private var lastBin = -1 // bin of the previous pitch estimate, -1 before the first one

    /** Bin index of the frequency [hz], clamped to 0..[binCount]. */
    private fun binOf(hz: Double) = (Math.round(hz / binHz).toInt() - firstBin).coerceIn(0, binCount)

    // Lock state
    private var warmupFrames = 0
    private var unlockFrames = 0
    @Volatile private var locked = false

    /** Processes one audio sample. */
    fun process(sample: Float) {
        val x = sample.toDouble()
        // Goertzel recurrence for every bin.
        for (k in 0 until binCount) {
            val y1 = coefficients[k] * s1[k] + x - s2[k]
            s2[k] = s1[k]; s1[k] = y1
        }
        // A hop is 40 ms unless the 16-sample minimum applies, so 25 frames are about 1 s and the
        // ring about 4 s.
        if (++sampleCount >= hopSize) {
            val frame = history[writeIndex]
            for (k in 0 until binCount) {
                // Normalised power of the bin over the hop, then restart the filter.
                val real = s1[k]; val imaginary = s2[k]; val w = coefficients[k]
                // Goertzel power from the last two states; dividing by hopSize squared keeps frame
                // energies comparable across sample rates.
                frame[k] = ((real * real + imaginary * imaginary - w * real * imaginary) / (hopSize.toDouble() * hopSize)).toFloat()
                // The filters restart for each hop, so every frame covers its own block of
                // samples.
                s1[k] = 0.0; s2[k] = 0.0
            }
            sampleCount = 0
            // Runs before writeIndex advances, so writeIndex still points at the frame just
            // written.
            updateLock()
            writeIndex = (writeIndex + 1) % historySize
            if (filledFrames < historySize) filledFrames++
            if (locked) {
                confidence = 0.0
                // While locked, pitch keeps its last value and only confidence drops to zero.
                return
            }
            if (filledFrames >= 25) estimatePitch()
        }
    }

    /** Picks the strongest reliable peak of the averaged history and updates [pitch]. */
    private fun estimatePitch() {
        val avg = DoubleArray(binCount); val n = filledFrames
        // Before the ring is full only frames 0 until n are written; once full, the order of
        // frames does not matter for the average.
        for (f in 0 until n) {
            for (k in 0 until binCount) avg[k] += history[f][k]
        }
        for (k in 0 until binCount) avg[k] /= n
        // The median bin energy serves as noise floor.
        val noiseFloor = avg.sorted()[binCount / 2].coerceAtLeast(1e-20)
        val peakEnergy = avg.max()
        var bestBin = -1; var bestRatio = 0.0; var lastBinRatio = 0.0
        for (k in 0 until binCount) {
            val energy = avg[k]
            val ratio = energy / noiseFloor
            // A candidate must be a local maximum, at least twice the floor and at least 10% of
            // the strongest bin.
            if (ratio < peakThreshold || energy < 0.1 * peakEnergy || (k > 0 && avg[k - 1] > energy) || (k < binCount - 1 && avg[k + 1] > energy)) continue
            if (!isPeakReliable(k, noiseFloor)) continue
            if (k == lastBin) lastBinRatio = ratio
            if (ratio > bestRatio) { bestRatio = ratio; bestBin = k }
        }
        if (bestBin < 0) { confidence = 0.0; return }
        // Stay on the previous bin unless the new peak is clearly stronger.
        if (lastBin >= 0 && abs(bestBin - lastBin) > 1 && lastBinRatio > 0 && bestRatio < 1.5 * lastBinRatio) { bestBin = lastBin }
        else lastBinRatio = bestRatio
        lastBin = bestBin
        confidence = lastBinRatio
        pitch = interpolatedFrequency(bestBin, avg)
    }

    /** Whether [bestBin] is keyed on and off like Morse while the rest of the spectrum stays quiet. */
    private fun isPeakReliable(bestBin: Int, noiseFloor: Double): Boolean {
        val n = filledFrames
        // Threshold between on and off frames from the 90th percentile of the bin's energy.
        val sortedEnergies = FloatArray(n)
        for (i in 0 until n) sortedEnergies[i] = history[i][bestBin]; sortedEnergies.sort()
        // Example: with 25 frames the threshold uses sorted index 22.
        val energy90Percentile = sortedEnergies[(0.9 * n).toInt().coerceAtMost(n - 1)]
        // The on threshold is never below four times the noise floor.
        val onThreshold = max(4.0 * noiseFloor, 0.25 * energy90Percentile)
        // Sum total energy and energy away from the peak, separately for on and off frames.
        var onFrames = 0
        var onSum = 0.0; var onSpurious = 0.0; var offSum = 0.0; var offSpurious = 0.0; var centerSum = 0.0
        for (f in 0 until n) {
            val row = history[f]; var total = 0.0; var spurious = 0.0
            for (b in 0 until binCount) {
                total += row[b]
                if (abs(b - bestBin) > 3) spurious += row[b]
            }
            val energy = row[bestBin]
            if (energy > onThreshold) { onFrames++; onSum += total; onSpurious += spurious; centerSum += energy }
            else { offSum += total; offSpurious += spurious }
        }
        val onCount = onFrames.toDouble(); val quiet = (n - onFrames).toDouble()
        val onDutyFraction = onCount / n
        // This range guarantees both on and off frames exist, so the divisions below never divide
        // by zero.
        if (onDutyFraction < 0.12 || onDutyFraction > 0.85) return false
        // Off frames must carry less than 70% of the total energy of on frames.
        if (offSum / quiet > onSum / onCount * 0.7) return false
        return (offSpurious / quiet) - (onSpurious / onCount * 1.5) <= centerSum / onCount * 0.25
    }

    /**
     * Updates [locked] from the last 12 frames. The tracker locks when nearly all energy lies in the
     * 1100-2400 Hz band, the quiet frames still carry at least 15% of the median frame energy and no
     * three neighbouring bins hold 65% of the energy; it unlocks after 12 frames without that pattern.
     */
    private fun updateLock() {
        val window = 12
        // The first 12 frames only fill the window.
        if (warmupFrames < window) { warmupFrames++; return }
        val frameEnergies = DoubleArray(window); val binTotals = DoubleArray(binCount)
        var bandEnergy = 0.0
        for (age in 0 until window) {
            val frame = history[(writeIndex + historySize - age) % historySize] // age 0 is the frame just written
            for (b in 0 until binCount) {
                val energy = frame[b].toDouble()
                frameEnergies[age] += energy; binTotals[b] += energy
                // maxBin is exclusive, which is why it was taken one past the 2400 Hz bin.
                if (b < maxBin && b >= minBin) bandEnergy += energy
            }
        }
        val totalEnergy = frameEnergies.sum()
        // Largest energy within three neighbouring bins.
        val maxBinSum = (0 until binCount).maxOf { b ->
            var s = 0.0
            val from = max(b - 1, 0)
            val to = min(b + 1, binCount - 1)
            for (j in from..to) s += binTotals[j]
            s
        }.coerceAtLeast(0.0)
        val sorted = frameEnergies.sorted()
        val medianFrameEnergy = sorted[window / 2]
        // Second-smallest frame energy, so a single empty frame does not prevent locking.
        val quietFrameEnergy = sorted[1]
        val inBand = totalEnergy > 0 && bandEnergy >= 0.9 * totalEnergy
        val notNarrow = maxBinSum < 0.65 * totalEnergy
        if (inBand && quietFrameEnergy > 0 && quietFrameEnergy >= 0.15 * medianFrameEnergy && notNarrow) {
            // A matching frame restarts the unlock count.
            locked = true; unlockFrames = 0
        } else if (locked) {
            if (++unlockFrames >= window) locked = false
        }
    }

    /** Frequency of [bestBin], refined by a parabola through the neighbouring bin energies. */
    private fun interpolatedFrequency(bestBin: Int, energies: DoubleArray): Double {
        // Edge bins lack a neighbour on one side and are not interpolated.
        if (bestBin == 0 || bestBin == binCount - 1) return (firstBin + bestBin) * binHz
        val a = energies[bestBin - 1]; val b = energies[bestBin]; val c = energies[bestBin + 1]
        val denominator = a - 2 * b + c
        // Vertex of the parabola; a flat triple gives no shift.
        val delta = if (denominator != 0.0) 0.5 * (a - c) / denominator else 0.0
        // The shift is clamped to half a bin either way.
        return ((firstBin + bestBin + delta.coerceIn(-0.5, 0.5)) * binHz)
    }
}
