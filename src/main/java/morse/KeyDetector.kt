package morse

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Detector de on/off do traço para uma referência de pitch conhecida (Hz). Demodula em IQ
 * com filtros passa-baixas de um polo (~60Hz), gera um ponto de envoltória a cada 1ms e
 * classifica com HISTERESE entre o piso e o pico estimados. A cada transição emite o estado
 * do segmento que acabou e a sua duração em pontos de envoltória.
 */
internal class KeyDetector(
    private val sampleRate: Double,
    // Recebe (estado do segmento que acabou, duração do segmento que acabou) a cada transição.
    private val onElement: (keyDown: Boolean, lengthMs: Double) -> Unit
) {
    /**
     * Coefficient of a one-pole low-pass at 60 Hz, used as y += alpha * (x - y). At 8000 Hz, alpha
     * is about 1 - exp(-0.0471), or 0.046.
     */
    private val alpha: Double = 1.0 - exp(-2.0 * kotlin.math.PI * 60.0 / sampleRate)
    /**
     * This may be fractional. sampleAcc keeps the remainder, so points average one per ms at any
     * rate.
     */
    private val windowN: Double = sampleRate / 1000.0 // amostras por ponto de envoltória (1ms)

    private var phaseStep: Double = 0.0
    private var phase: Double = 0.0
    private var i: Double = 0.0
    private var q: Double = 0.0
    private var sI: Double = 0.0
    private var sQ: Double = 0.0

    // Amostras acumuladas desde o último ponto de envoltória.
    private var sampleAcc: Double = 0.0

    // Janela deslizante de 2,5s de envoltória (um ponto por ms) para estimar o piso e o pico.
    private val env = FloatArray(2500)
    private var envIdx = 0
    private var envCount = 0
    private var lowEst = 0.0
    private var highEst = 0.0
    private var keyDown = false
    private var segN = 0.0
    private var sinceUpd = 25 // piso e pico são recalculados a cada 25 pontos
    private var emitEnabled = true

    // Registra um ponto de envoltória, atualiza piso e pico e classifica o segmento com
    // histerese: com o traço ativo o limiar fica em 40% da faixa, desligado em 55%.
    private fun processEnvelope(avg: Double) {
        env[envIdx] = avg.toFloat(); envIdx = (envIdx + 1) % env.size; if (envCount < env.size) envCount++
        if (++sinceUpd >= 25 && envCount >= 400) {
            sinceUpd = 0
            val s = env.copyOf(envCount); s.sort()
            lowEst  = s[(envCount * 0.3).toInt()].toDouble()
            highEst = max(s[(envCount * 0.9).toInt()].toDouble(), highEst * peakDecay)
        }
        val rng = highEst - lowEst
        // Example: with a floor of 0.1 and a peak of 1.1, the dot turns on above 0.65 and stays on
        // while above 0.5.
        val newDot = when {
            referencePitch == null -> false
            !hasSignal() -> false
            else -> if (keyDown) avg > lowEst + rng * 0.40 else avg > lowEst + rng * 0.55
        }
        if (newDot != keyDown) {
            // The length is in envelope points, so one unit is one ms.
            if (emitEnabled) onElement(keyDown, segN) // segmento que acabou e sua duração
            keyDown = newDot; segN = 0.0
        }
        segN++
    }

    // Emite o segmento atual no fluxo e o limpa.
    fun flush() {
        // This ignores emitEnabled and emits any nonzero segment.
        if (segN > 0) onElement(keyDown, segN)
        keyDown = false; segN = 0.0
    }

    // Há sinal quando o pico fica bem acima do piso.
    fun hasSignal(): Boolean = highEst > 1e-5 && highEst >= lowEst * 3.5

    fun isKeyDown(): Boolean = keyDown

    // Define o pitch de referência e o passo de fase do oscilador local.
    fun setPitch(rate: Double?) {
        referencePitch = rate
        phaseStep = if (rate == null) 0.0 else 2.0 * kotlin.math.PI * rate / sampleRate
    }

    // Zera o oscilador, os filtros e o acumulador de amostras.
    private fun resetState() {
        phase = 0.0; i = 0.0; q = 0.0; sI = 0.0; sQ = 0.0; sampleAcc = 0.0
    }

    // Demodula uma amostra e gera um ponto de envoltória a cada [windowN] amostras.
    fun process(sample: Float) {
        // Wrapping keeps the phase small, so cos and sin stay precise over long runs.
        phase += phaseStep; if (phase > 2 * kotlin.math.PI) phase -= 2 * kotlin.math.PI
        val s = sample.toDouble()
        // Mixing with cos and -sin takes the signal down to baseband. Two cascaded low-pass stages
        // per channel give an envelope that does not depend on the carrier phase.
        i += alpha * (cos(phase) * s - i)
        q += alpha * (-sin(phase) * s - q)
        sI += alpha * (i - sI)
        sQ += alpha * (q - sQ)

        sampleAcc++
        if (sampleAcc >= windowN) {
            sampleAcc -= windowN
            processEnvelope(sqrt(sI * sI + sQ * sQ))
        }
    }

    // Pitch de referência; nulo desativa a detecção.
    private var referencePitch: Double? = null

    // Trava no pitch [rate] e processa [lead] duas vezes: a primeira, sem emitir, calibra
    // piso e pico; a segunda emite os segmentos.
    fun prime(rate: Double, lead: FloatArray, warmupN: Int) {
        // Clears the envelope history, so floor and peak come from the lead alone. With warmupN 0,
        // the detector is just armed at the new rate. warmupN must not exceed lead.size.
        setPitch(rate)
        envIdx = 0
        envCount = 0
        lowEst = 0.0
        highEst = 0.0
        keyDown = false
        segN = 0.0

        val savedEmit = emitEnabled
        emitEnabled = false
        resetState()
        for (i in 0 until warmupN) process(lead[i])

        // The first pass keeps envCount and its estimates. Forcing sinceUpd makes the second pass
        // recompute them on its first point, so classification starts already calibrated.
        sinceUpd = 25
        keyDown = false
        segN = 0.0
        emitEnabled = savedEmit
        resetState()
        for (i in 0 until warmupN) process(lead[i])
    }

    companion object {
        // Decaimento do pico a cada atualização.
        private val peakDecay = 0.5.pow(0.0125)
    }
}
