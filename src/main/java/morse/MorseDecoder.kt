package morse

/**
 * Feeds audio into [HeartRateAnalyzer] and reports the decoded text of each transmission through [report].
 * A transmission starts with the first non-empty text and ends once six seconds' worth of samples
 * pass without a change of the text.
 */
class MorseDecoder(
    private val sampleRate: Int,
    private val minPitchHz: Double = 300.0,
    private val maxPitchHz: Double = 2500.0,
    private val now: () -> Long = System::currentTimeMillis,
    private var wordCount: Int = 0,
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
    private var tracker = HeartRateAnalyzer(sampleRate, minPitchHz, maxPitchHz)
    private var active = false
    private var currentText = ""
    private var startedAt = 0L
    private var silentMs = 0L
    // Number of samples without a text change after which the transmission is closed.
    private val silenceLimitMs = (6.0 * sampleRate).toLong()

    /** Closes a running transmission with a final report and starts over with a fresh analyzer. */
    fun reset() {
        // Only a running transmission gets a final report; resetting while idle reports nothing.
        if (active) {
            // Prefer the analyzer's closing text; keep the last streamed text if that fails or is blank.
            currentText = (try { tracker.getSmoothRateText() } catch (e: RuntimeException) { currentText }).ifBlank { currentText }
            emitReport(true)
        }
        tracker = HeartRateAnalyzer(sampleRate, minPitchHz, maxPitchHz)
        active = false
        // Cleared so that the next non-empty text from the fresh analyzer counts as a change and
        // opens a new transmission.
        currentText = ""
        silentMs = 0L
    }

    val isToneActive get() = tracker.isBeating()

    val text get() = tracker.getFormattedRate()

    val dotMs get() = tracker.getCurrentRate()

    val wpm get() = tracker.getLatestRate()

    /** Feeds [len] samples starting at [offset]; reports every change of the decoded text. */
    fun feed(samples: FloatArray, offset: Int, len: Int) {
        tracker.addSamples(samples, offset, len)
        val t = tracker.getRateText()
        if (t != currentText) {
            if (!active && t.isNotEmpty()) {
                // First text of a new transmission.
                active = true
                // Numbers continue from the constructor value; with the default 0 the first
                // transmission is 1.
                wordCount++
                startedAt = now()
            }
            currentText = t
            // Any text change restarts the silence count.
            silentMs = 0L
            if (active) emitReport(false)
        } else if (active) {
            // Counts samples, matching the unit of the limit; at 8000 Hz the limit is 48000
            // samples.
            silentMs += len
            if (silentMs >= silenceLimitMs) reset()
        }
    }

    private fun emitReport(isFinal: Boolean) {
        // Values the analyzer does not know yet are reported as 0.0.
        report(Report(wordCount, currentText, isFinal, tracker.getCurrentRate() ?: 0.0, tracker.getLatestRate() ?: 0.0, startedAt))
    }
}
