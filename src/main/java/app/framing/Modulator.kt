package app.framing

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * BFSK tone generator: bits to continuous-phase mark/space tones. Symbol timing
 * uses a fractional accumulator, so a non-integer samples-per-symbol ratio does
 * not drift over a long transmission.
 */
class Modulator(
    private val sampleRate: Int,
    private val mode: RadioMode,
) {
    /**
     * Fractional: 44100 / 1200 = 36.75 samples per symbol.
     */
    private val samplesPerSymbol = sampleRate / mode.baudRate

    /**
     * Raised-cosine fade-in and fade-out of 2 ms at both ends of the PCM,
     * at most half the buffer each.
     */
    private fun applyFade(samples: ShortArray) {
        // 2 ms at 48000 Hz is 96 samples; the cap keeps the two ramps from overlapping.
        val rampSamples = (sampleRate * 2.0 / 1000.0).toInt().coerceAtMost(samples.size / 2)
        if (rampSamples <= 0) return
        for (i in 0 until rampSamples) {
            // Gain is 0 at i = 0, so the first and last samples are silent.
            val gain = 0.5 - 0.5 * cos(PI * i / rampSamples)
            samples[i] = (samples[i] * gain).toInt().toShort()
            val tail = samples.size - 1 - i
            samples[tail] = (samples[tail] * gain).toInt().toShort()
        }
    }

    /**
     * Renders [symbols] as tones: true sends [RadioMode.markHz], false [RadioMode.spaceHz].
     * [amplitude] is the peak as a fraction of full scale.
     */
    fun modulate(symbols: BooleanArray, amplitude: Double = 0.6): ShortArray {
        if (symbols.isEmpty()) return ShortArray(0)
        // Ten symbols at 36.75 samples each give ceil(367.5) = 368 samples.
        val count = ceil(symbols.size * samplesPerSymbol).toInt()
        val pcm = ShortArray(count)
        val peak = 32767 * amplitude
        var symbolIndex = 0
        var symbolFraction = 0.0
        // Phase carries across symbols, so tone switches have no discontinuity.
        var phase = 0.0
        val fractionPerSample = 1.0 / samplesPerSymbol
        for (i in 0 until count) {
            val bit = symbols[symbolIndex]
            val frequency = if (bit) mode.markHz else mode.spaceHz
            pcm[i] = (peak * sin(phase)).toInt().toShort()
            phase += 2.0 * PI * frequency / sampleRate
            // Wrapping keeps the phase small so sin() keeps its precision.
            if (phase >= 2.0 * PI) phase -= 2.0 * PI
            symbolFraction += fractionPerSample
            if (symbolFraction >= 1.0) {
                symbolFraction -= 1.0
                // Rounding up can leave samples after the last symbol ends; they repeat the last
                // symbol.
                symbolIndex = (symbolIndex + 1).coerceAtMost(symbols.size - 1)
            }
        }
        applyFade(pcm)
        return pcm
    }
}
