package morse

import app.framing.DecimatingFilter
import kotlin.math.abs

/**
 * Decima o áudio, acompanha o pitch com o [PitchTracker] e, após confirmar um pitch estável,
 * detecta o traço com o [KeyDetector] e o transcreve no [MorseTranscript].
 */
internal class MorseAnalyzer(
    inputRate: Int,
    minHz: Double = 300.0,
    maxHz: Double = 2500.0
) {
    private val filter = DecimatingFilter(inputRate, 12000.0, 2800.0)
    private val sampleRate = filter.outputRate
    private val pitchTracker = PitchTracker(sampleRate, minHz, maxHz)
    private val morseTranscript = MorseTranscript()
    /**
     * Segments from the detector go straight into the transcript.
     */
    private val keyDetector = KeyDetector(sampleRate, morseTranscript::addSample)

    // Janela circular de ~4s de áudio decimado. Ao confirmar um novo pitch, o trecho final
    // dela é reprocessado pelo KeyDetector.
    private val ringBuffer = FloatArray((sampleRate * 4).toInt())
    private var writeIndex = 0
    private var sampleCount = 0

    // Amostras consecutivas (~400ms) com o mesmo pitch necessárias para confirmá-lo.
    private val stableThreshold = (sampleRate * 0.4).toInt()

    // Amostras desde a última vez em que o PitchTracker esteve travado.
    private var samplesSinceBroadband = Int.MAX_VALUE

    private var confirmedPitch: Double? = null

    // Candidato vindo do PitchTracker que ainda não acumulou a confirmação de ~400ms
    private var candidatePitch: Double? = null
    private var stableCount = 0
    private var awaitingReset = false

    fun isKeyDown(): Boolean = confirmedPitch != null && keyDetector.isKeyDown()

    fun getPitchHz(): Double? = confirmedPitch

    fun addSamples(samples: FloatArray, offset: Int, count: Int) {
        for (i in offset until offset + count) {
            // The filter returns null for inputs it drops while decimating. Only its output
            // samples advance the rest of the loop.
            val decimated = filter.push(samples[i]) ?: continue
            pitchTracker.process(decimated)
            ringBuffer[writeIndex] = decimated
            writeIndex = (writeIndex + 1) % ringBuffer.size
            if (sampleCount < ringBuffer.size) sampleCount++

            if (pitchTracker.isBroadband) {
                val lockedPitch = confirmedPitch
                if (!awaitingReset && lockedPitch != null && lockedPitch >= 1100 && lockedPitch <= 2400) {
                    confirmedPitch = null
                    morseTranscript.reset()
                }
                awaitingReset = true
                samplesSinceBroadband = 0
                candidatePitch = null
                stableCount = 0
                continue
            }
            if (samplesSinceBroadband < Int.MAX_VALUE) samplesSinceBroadband++

            if (awaitingReset) {
                awaitingReset = false
                val lockedPitch = confirmedPitch
                if (lockedPitch != null) {
                    val muteMs = morseTranscript.dotMs?.times(10) ?: 1000.0
                    morseTranscript.addSample(false, muteMs)
                    keyDetector.prime(lockedPitch, FloatArray(0), 0)
                }
            }
            val pitch = pitchTracker.pitch
            val candidate = candidatePitch
            // A pitch within 20 Hz of the candidate extends its run; otherwise the candidate
            // restarts, and a null pitch clears it.
            if (pitch == null || candidate == null || abs(pitch - candidate) > 20) {
                candidatePitch = pitch
                stableCount = 0
            } else {
                stableCount++
            }
            val stableCandidate = candidatePitch
            // The -1000 fallback lets any candidate pass the 20 Hz test when no pitch is confirmed
            // yet.
            if (stableCandidate != null && stableCount >= stableThreshold
                && abs(stableCandidate - (confirmedPitch ?: -1000.0)) > 20) {
                confirmedPitch = stableCandidate
                morseTranscript.reset()
                val ordered = orderedSamples()
                // The replay covers at most the samples since the tracker was last locked. Before
                // any lock, samplesSinceBroadband is Int.MAX_VALUE, so the whole buffer is used. At a
                // 2000 Hz output rate, that is up to 8000 samples, and confirmation needs 800.
                val backSpan = minOf(ordered.size, samplesSinceBroadband)
                keyDetector.prime(stableCandidate, ordered.copyOfRange(ordered.size - backSpan, ordered.size), backSpan)
                // The current sample is already in the replayed buffer, so it is not processed
                // again.
                continue
            }
            if (confirmedPitch != null) keyDetector.process(decimated)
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
    private fun isTooFast(): Boolean = (morseTranscript.wpm ?: 0.0) > 60.0

    fun getConfirmedText(): String {
        if (confirmedPitch == null) return ""
        return morseTranscript.text(closeTrailingGroup = false)
    }

    fun getLiveText(): String {
        if (isTooFast()) return ""
        return morseTranscript.text(closeTrailingGroup = false)
    }

    fun getClosingText(): String {
        // Flushing emits the segment in progress first, so the text includes it; the next segment
        // then starts from zero.
        keyDetector.flush()
        if (isTooFast()) return ""
        return morseTranscript.text(closeTrailingGroup = true)
    }

    fun getSpeedWpm(): Double? = morseTranscript.wpm

    companion object
}
