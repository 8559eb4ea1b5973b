package app.framing

/**
 * Streaming FIR (finite impulse response) filter over a ring buffer of past samples.
 */
class FirFilter(private val coefficients: FloatArray) {
    /**
     * coefficients must be non-empty, because the modulo divides by history.size.
     */
    private val history = FloatArray(coefficients.size)
    private var writeIndex = 0

    /** Pushes one sample and returns the filtered output. */
    fun filter(sample: Float): Float {
        history[writeIndex] = sample
        writeIndex = (writeIndex + 1) % history.size
        var output = 0f
        var index = writeIndex
        for (i in coefficients.indices) {
            // The walk goes oldest to newest against reversed coefficients, so the newest sample
            // meets coefficients[0].
            output += history[index] * coefficients[coefficients.size - 1 - i]
            index = (index + 1) % history.size
        }
        return output
    }

}
