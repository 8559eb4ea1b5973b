package morse

import app.framing.DecimatingFilter
import kotlin.math.abs

/**
 * Decima o áudio, acompanha o pitch com o [PitchTracker] e, após confirmar um pitch estável,
 * detecta o traço com o [BeatDetector] e o transcreve no [MorseTranscript].
 */
internal class HeartRateAnalyzer(
    decimationFactor: Int,
    minHz: Double = 300.0,
    maxHz: Double = 2500.0
) {
    private val filter = DecimatingFilter(decimationFactor, 12000.0, 2800.0)
    private val sampleRate = filter.outputRate
    private val rateEstimator = PitchTracker(sampleRate, minHz, maxHz)
    private val rateTracker = MorseTranscript()
    /**
     * Segments from the detector go straight into the transcript.
     */
    private val beatDetector = BeatDetector(sampleRate, rateTracker::addSample)

    // Janela circular de ~4s de áudio decimado. Ao confirmar um novo pitch, o trecho final
    // dela é reprocessado pelo BeatDetector.
    private val ringBuffer = FloatArray((sampleRate * 4).toInt())
    private var writeIndex = 0
    private var sampleCount = 0

    // Amostras consecutivas (~400ms) com o mesmo pitch necessárias para confirmá-lo.
    private val stableThreshold = (sampleRate * 0.4).toInt()

    // Amostras desde a última vez em que o PitchTracker esteve travado.
    private var framesSinceBeat = Int.MAX_VALUE

    private var currentRate: Double? = null

    // Candidato vindo do PitchTracker que ainda não acumulou a confirmação de ~400ms
    private var candidateRate: Double? = null
    private var stableCount = 0
    private var awaitingReset = false

    fun isBeating(): Boolean = currentRate != null && beatDetector.isBeatActive()

    fun getCurrentRate(): Double? = currentRate

    fun addSamples(samples: FloatArray, offset: Int, count: Int) {
        for (i in offset until offset + count) {
            // The filter returns null for inputs it drops while decimating. Only its output
            // samples advance the rest of the loop.
            val decimated = filter.push(samples[i]) ?: continue
            rateEstimator.process(decimated)
            ringBuffer[writeIndex] = decimated
            writeIndex = (writeIndex + 1) % ringBuffer.size
            if (sampleCount < ringBuffer.size) sampleCount++

            if (rateEstimator.isLocked) {
                val lockedPitch = currentRate
                if (!awaitingReset && lockedPitch != null && lockedPitch >= 1100 && lockedPitch <= 2400) {
                    currentRate = null
                    rateTracker.reset()
                }
                awaitingReset = true
                framesSinceBeat = 0
                candidateRate = null
                stableCount = 0
                continue
            }
            if (framesSinceBeat < Int.MAX_VALUE) framesSinceBeat++

            if (awaitingReset) {
                awaitingReset = false
                val lockedPitch = currentRate
                if (lockedPitch != null) {
                    val muteMs = rateTracker.dotMs?.times(10) ?: 1000.0
                    rateTracker.addSample(false, muteMs)
                    beatDetector.prime(lockedPitch, FloatArray(0), 0)
                }
            }
            val pitch = rateEstimator.pitch
            val candidate = candidateRate
            // A pitch within 20 Hz of the candidate extends its run; otherwise the candidate
            // restarts, and a null pitch clears it.
            if (pitch == null || candidate == null || abs(pitch - candidate) > 20) {
                candidateRate = pitch
                stableCount = 0
            } else {
                stableCount++
            }
            val stableCandidate = candidateRate
            // The -1000 fallback lets any candidate pass the 20 Hz test when no pitch is confirmed
            // yet.
            if (stableCandidate != null && stableCount >= stableThreshold
                && abs(stableCandidate - (currentRate ?: -1000.0)) > 20) {
                currentRate = stableCandidate
                rateTracker.reset()
                val ordered = orderedSamples()
                // The replay covers at most the samples since the tracker was last locked. Before
                // any lock, framesSinceBeat is Int.MAX_VALUE, so the whole buffer is used. At a
                // 2000 Hz output rate, that is up to 8000 samples, and confirmation needs 800.
                val backSpan = minOf(ordered.size, framesSinceBeat)
                beatDetector.prime(stableCandidate, ordered.copyOfRange(ordered.size - backSpan, ordered.size), backSpan)
                // The current sample is already in the replayed buffer, so it is not processed
                // again.
                continue
            }
            if (currentRate != null) beatDetector.process(decimated)
        }
    }

    private fun orderedSamples(): FloatArray = when {
        // Until the buffer fills, samples run from index 0; after that, the oldest one sits at
        // writeIndex.
        sampleCount < ringBuffer.size -> ringBuffer.copyOfRange(0, sampleCount)
        else -> ringBuffer.copyOfRange(writeIndex, ringBuffer.size) + ringBuffer.copyOfRange(0, writeIndex)
    }

    /**
     * An unknown speed counts as not too fast.
     */
    private fun isTooFast(): Boolean = (rateTracker.wpm ?: 0.0) > 60.0

    fun getFormattedRate(): String {
        if (currentRate == null) return ""
        return rateTracker.text(closeTrailingGroup = false)
    }

    fun getRateText(): String {
        if (isTooFast()) return ""
        return rateTracker.text(closeTrailingGroup = false)
    }

    fun getSmoothRateText(): String {
        // Flushing emits the segment in progress first, so the text includes it; the next segment
        // then starts from zero.
        beatDetector.flush()
        if (isTooFast()) return ""
        return rateTracker.text(closeTrailingGroup = true)
    }

    fun getLatestRate(): Double? = rateTracker.wpm

    companion object
}
