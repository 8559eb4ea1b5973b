package morse

/**
 * Feeds audio into [MorseAnalyzer] and reports the decoded text of each transmission through [report].
 * A transmission starts with the first non-empty text and ends once six seconds' worth of samples
 * pass without a change of the text.
 */
class MorseDecoder(
    private val sampleRate: Int,
    private val minPitchHz: Double = 300.0,
    private val maxPitchHz: Double = 2500.0,
    private val now: () -> Long = System::currentTimeMillis,
    private var overNumber: Int = 0,
    private val report: (Report) -> Unit
) {
    /** One update of the current transmission. */
    data class Report(
        val over: Int,          // number of the transmission, counted on from the constructor's start value
        val text: String,       // text decoded so far
        val final: Boolean,     // true for the last report of a transmission
        val pitchHz: Double,    // 0.0 while unknown
        val wpm: Double,        // 0.0 while unknown
        val startedAt: Long     // value of [now] when the transmission began
    )

    /**
     * The analyzer is replaced on every reset, so each transmission starts from empty analyzer
     * state.
     */
    private var tracker = MorseAnalyzer(sampleRate, minPitchHz, maxPitchHz)
    private var active = false
    private var currentText = ""
    private var startedAt = 0L
    private var silentSamples = 0L
    // Number of samples without a text change after which the transmission is closed.
    private val silenceLimitSamples = (6.0 * sampleRate).toLong()

    /** Closes a running transmission with a final report and starts over with a fresh analyzer. */
    fun reset() {
        // Only a running transmission gets a final report; resetting while idle reports nothing.
        if (active) {
            // Prefer the analyzer's closing text; keep the last streamed text if that fails or is blank.
            currentText = (try { tracker.getClosingText() } catch (e: RuntimeException) { currentText }).ifBlank { currentText }
            emitReport(true)
        }
        tracker = MorseAnalyzer(sampleRate, minPitchHz, maxPitchHz)
        active = false
        // Cleared so that the next non-empty text from the fresh analyzer counts as a change and
        // opens a new transmission.
        currentText = ""
        silentSamples = 0L
    }

    val isToneActive get() = tracker.isKeyDown()

    val text get() = tracker.getConfirmedText()

    val pitchHz get() = tracker.getPitchHz()

    val wpm get() = tracker.getSpeedWpm()

    /** Feeds [len] samples starting at [offset]; reports every change of the decoded text. */
    fun feed(samples: FloatArray, offset: Int, len: Int) {
        tracker.addSamples(samples, offset, len)
        val t = tracker.getLiveText()
        if (t != currentText) {
            if (!active && t.isNotEmpty()) {
                // First text of a new transmission.
                active = true
                // Numbers continue from the constructor value; with the default 0 the first
                // transmission is 1.
                overNumber++
                startedAt = now()
            }
            currentText = t
            // Any text change restarts the silence count.
            silentSamples = 0L
            if (active) emitReport(false)
        } else if (active) {
            // Counts samples, matching the unit of the limit; at 8000 Hz the limit is 48000
            // samples.
            silentSamples += len
            if (silentSamples >= silenceLimitSamples) reset()
        }
    }

    private fun emitReport(isFinal: Boolean) {
        // Values the analyzer does not know yet are reported as 0.0.
        report(Report(overNumber, currentText, isFinal, tracker.getPitchHz() ?: 0.0, tracker.getSpeedWpm() ?: 0.0, startedAt))
    }
}
