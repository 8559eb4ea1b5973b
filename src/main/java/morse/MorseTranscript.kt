package morse

import kotlin.math.ln

/**
 * Collects mark and space durations of a Morse signal, estimates the dot length from the marks
 * and decodes the elements into letters and words.
 */
class MorseTranscript {

    /** Current estimate of the dot duration in ms, or null before the first mark. */
    var dotMs: Double? = null
        private set
    /** Marks (true) and spaces (false) with their durations in ms that are not yet flushed into [decoded]. */
    private val events = ArrayList<Pair<Boolean, Double>>()
    /** Durations of the most recent marks, at most 60. */
    private val onDurations = ArrayList<Double>()
    /** Text decoded from events already flushed by [flushOldest]. */
    private val decoded = StringBuilder()
    /** Set after a too short element was merged into the previous one. */
    private var pendingGap = false

    /** Speed in words per minute derived from [dotMs]. */
    val wpm: Double? get() = dotMs?.let { 1200.0 / it }

    /**
     * Adds a mark or a space of the given duration. Elements shorter than 0.3 dots (6 ms before a dot
     * estimate exists) are absorbed into the preceding element; spaces before the first mark are ignored.
     */
    fun addSample(mark: Boolean, durationMs: Double) {
        // Zero and negative durations are ignored.
        if (durationMs <= 0.0) return
        // The pending elements therefore always begin with a mark.
        if (!mark && events.isEmpty()) return
        val d0 = dotMs
        // Example: with a 60 ms dot, elements under 18 ms are absorbed.
        val minElementMs = if (d0 != null) 0.3 * d0 else 6.0
        val lastEvent = events.lastOrNull()
        if (durationMs < minElementMs && lastEvent != null && lastEvent.first != mark) {
            // Too short to be an element of its own.
            events[events.size - 1] = lastEvent.first to (lastEvent.second + durationMs)
            // The next element of the same kind as the absorbed one's neighbour is joined to it
            // instead of starting a new element.
            pendingGap = true
            return
        }
        if (pendingGap && lastEvent != null && lastEvent.first == mark) {
            // The element interrupted by the absorbed glitch continues.
            events[events.size - 1] = mark to (lastEvent.second + durationMs)
            pendingGap = false
            if (mark) {
                // The mark history is kept in step with the merged mark.
                onDurations[onDurations.size - 1] = lastEvent.second + durationMs
                dotMs = estimateDot()
            }
            return
        }
        pendingGap = false
        if (lastEvent != null && lastEvent.first == mark) {
            events[events.size - 1] = mark to (lastEvent.second + durationMs)
            if (mark) onDurations[onDurations.size - 1] = lastEvent.second + durationMs
        } else {
            events.add(mark to durationMs)
            if (mark) onDurations.add(durationMs)
        }
        if (mark) {
            // Only the latest 60 marks affect the dot estimate.
            while (onDurations.size > 60) onDurations.removeAt(0)
            dotMs = estimateDot()
        }
        // Keeps the pending elements at about 400.
        if (events.size > 400) flushOldest()
    }

    /**
     * Estimates the dot duration from the mark durations. With clearly different lengths the marks are
     * split into dots and dashes where their logarithms separate best; otherwise the spaces decide
     * whether the marks are dots or dashes.
     */
    private fun estimateDot(): Double? {
        if (onDurations.isEmpty()) return null
        val sorted = onDurations.sorted()
        val logs = sorted.map { ln(it) }
        // A longest-to-shortest ratio of 2 or more is taken as a mix of dots and dashes.
        if (sorted.last() / sorted.first() >= 2.0) {
            var splitLevel = 1
            var bestScore = -1.0
            for (split in 1 until logs.size) {
                val lowMeanLn = logs.subList(0, split).average()
                val highMeanLn = logs.subList(split, logs.size).average()
                // Between-group spread of the logarithms, weighted by both group sizes.
                val score = logs.subList(0, split).size.toDouble() * logs.subList(split, logs.size).size * (highMeanLn - lowMeanLn) * (highMeanLn - lowMeanLn)
                if (score > bestScore) {
                    bestScore = score
                    splitLevel = split
                }
            }
            val low = sorted.subList(0, splitLevel)
            val high = sorted.subList(splitLevel, sorted.size)
            val lowDur = low[low.size / 2]
            // Example: dots of 60 ms and dashes of 180 ms give (60 + 180 / 3) / 2 = 60 ms; above a
            // ratio of 5 the long marks are taken as dots.
            val highDur = high[high.size / 2]
            // With a plausible ratio, average the short marks and a third of the long ones.
            return if (highDur / lowDur <= 5.0) (lowDur + highDur / 3) / 2 else highDur
        }
        // All marks are of similar length.
        val median = sorted[sorted.size / 2]
        val spaceDurations = events.filter { !it.first }.map { it.second }.sorted()
        // With no spaces yet, marks under 100 ms are taken as dots.
        if (spaceDurations.isEmpty()) return if (median < 100.0) median else median / 3
        val shortSpace = spaceDurations[(spaceDurations.size - 1) / 4] // lower quartile of the spaces
        // Marks shorter than twice the short spaces are dots; longer ones are dashes and give a
        // third of their length.
        return if (median < 2.0 * shortSpace) median else median / 3
    }

    /**
     * The pending elements as dots and dashes, letters separated by a space and words by " / ",
     * cut to the last [maxLength] characters.
     */
    fun tail(maxLength: Int = 40): String {
        val d = dotMs ?: return ""
        val event = StringBuilder()
        for ((isOn, len) in events) {
            // Example: with a 60 ms dot, marks under 120 ms are dots, spaces from 120 ms split
            // letters and from 300 ms split words.
            if (isOn) event.append(if (len < 2.0 * d) '.' else '-')
            else if (event.isNotEmpty() && len >= 5.0 * d) event.append(" / ")
            else if (event.isNotEmpty() && len >= 2.0 * d) event.append(' ')
        }
        // After cutting, leading separator characters are removed.
        return if (event.length <= maxLength) event.toString() else event.substring(event.length - maxLength).trimStart(' ', '/')
    }

    /** Drops the pending elements and the dot estimate; text already decoded is kept. */
    fun reset() {
        events.clear(); onDurations.clear(); dotMs = null; pendingGap = false
    }

    /**
     * The decoded text including the pending elements; with [closeTrailingGroup] the unfinished last
     * letter is decoded as well.
     */
    fun text(closeTrailingGroup: Boolean): String {
        val d = dotMs ?: return decoded.toString()
        // Runs of spaces collapse into one.
        return (decoded.toString() + decodeRun(events, d, closeTrailingGroup)).trim().replace(Regex(" +"), " ")
    }

    /**
     * Moves old elements into [decoded]: everything up to the first word gap from index 100 on,
     * or else drops the first 100 elements undecoded.
     */
    private fun flushOldest() {
        // Without a dot estimate nothing is moved.
        val d = dotMs ?: return
        val flushStart = 100
        for (checkIndex in flushStart until events.size) {
            val (isOn, len) = events[checkIndex]
            if (!isOn && len >= 5.0 * d) {
                // The run ends on the word gap, so its last letter is complete and closed.
                decoded.append(decodeRun(events.subList(0, checkIndex + 1), d, true))
                events.subList(0, checkIndex + 1).clear()
                return
            }
        }
        events.subList(0, flushStart).clear()
    }

    /** Decodes elements into text; a trailing unfinished letter is only decoded with [atEndOfGroup]. */
    private fun decodeRun(runOfEvents: List<Pair<Boolean, Double>>, d: Double, atEndOfGroup: Boolean): String {
        val current = StringBuilder()
        val message = StringBuilder()
        for ((isOn, len) in runOfEvents) {
            if (isOn) current.append(if (len < 2.0 * d) '.' else '-')
            else when {
                len >= 5.0 * d -> { flushLetter(current, message); message.append(' ') }
                len >= 2.0 * d -> flushLetter(current, message)
            }
        }
        // Without this the last dots and dashes stay undecoded.
        if (atEndOfGroup) flushLetter(current, message)
        return message.toString()
    }

    /** Appends the letter for the collected dots and dashes, or "*" if there is none. */
    private fun flushLetter(current: StringBuilder, message: StringBuilder) {
        // An empty group appends nothing.
        if (current.isEmpty()) return
        // Groups without a letter become "*".
        message.append(MorseCode.decode(current.toString()) ?: "*")
        current.clear()
    }
}
