package app.framing

import kotlin.math.max

/**
 * Anti-aliasing low-pass FIR followed by integer-ratio decimation.
 *
 * @param targetRate Target output rate in Hz (reached by an integer ratio of the input rate).
 * @param cutoffHz Anti-alias cutoff in Hz.
 * @param taps Number of filter taps.
 */
class DecimatingFilter(
    inputRate: Int,
    targetRate: Double = 12000.0,
    cutoffHz: Double = 3200.0,
    taps: Int = 33,
) {
    /**
     * 48000 / 12000 = 4 exactly; 44100 / 12000 = 3.675 rounds to 4, giving 11025 Hz. The factor is
     * at least 1 when the input is below the target.
     */
    private val decimationFactor = max(1, inputRate.let { Math.round(it / targetRate).toInt() })
    /** The rate everything downstream actually runs at — not [targetRate], which an
     *  integer ratio rarely lands on exactly.
     */
    val outputRate: Double = inputRate.toDouble() / decimationFactor
    /**
     * Normalized to the input rate because filtering runs before samples are dropped.
     */
    private val coefficients = FirDesigner.INSTANCE.lowPass(taps, cutoffHz / inputRate)
    private val history = FloatArray(coefficients.size)
    private var writeIndex = 0
    private var counter = 0

    /** Accept one input sample. Returns a non-null output sample every [decimationFactor] inputs. */
    fun push(sample: Float): Float? {
        history[writeIndex] = sample
        // After the write, writeIndex points at the oldest sample.
        writeIndex++
        if (writeIndex == history.size) writeIndex = 0
        counter++
        if (counter < decimationFactor) return null
        counter = 0
        // The convolution is only computed for the samples that are kept.
        var output = 0f
        var index = writeIndex
        for (i in coefficients.indices) {
            // The walk goes oldest to newest against reversed coefficients, so the newest sample
            // meets coefficients[0].
            output += history[index] * coefficients[coefficients.size - 1 - i]
            index++
            if (index == history.size) index = 0
        }
        return output
    }
}
