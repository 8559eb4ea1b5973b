package morse

import sstv.Segment
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A segment that outputs a Morse code message as a tone at frequency
 * Hertz, with the volume ramped up and down at the edges of each tone
 * to avoid clicks.
 *
 * If offToneEnabled is true, the gaps between tones carry a 2900 Hz
 * tone at holdShare of the amplitude. If offToneEnabled is false, the
 * gaps are silent.
 */
class MorseToneGenerator(
    text: String, wpm: Double, private val frequency: Double,
    private val sampleRate: Double,
    private val amplitude: Double = 0.7,
    private val offToneEnabled: Boolean = false,
    spacingWpm: Double = wpm,       // character spacing
    private val holdShare: Double = 0.1) : Segment {

    // Tone on/off elements with their durations in seconds.
    private val elements = mutableListOf<Pair<Boolean, Double>>()

    // Mapping from element index to index in text.
    private val charIndexes = mutableListOf<Int>()

    private var elementIndex = 0
    private var elementPos = 0L
    private var tonePhase  = 0.0
    private var gapTonePhase  = 0.0
    // Tone attack/decay time in samples.
    private val rampLength = sampleRate * 5e-3
    private var elementSamples: Long
    val totalDuration: Double
    @Volatile var currentCharIndex: Int
        private set

    private val textLength = text.length
    init {
        // Word speed must lie in 5..60. The spacing speed may only slow the gaps between letters
        // and words, never exceed wpm.
        if (wpm !in 5.0..60.0) throw IllegalArgumentException("WPM $wpm")
        if (spacingWpm !in 2.0..wpm)
            throw IllegalArgumentException("spacing WPM $spacingWpm against $wpm")
        if (holdShare !in 0.0..1.0)
            throw IllegalArgumentException("hold share $holdShare")

        // The number of seconds per dot time.
        val dot: Double = 1.2 / wpm

        // The spacing unit for gaps between letters and words, in seconds.
        val intercharacter: Double =
            if (spacingWpm < wpm) {
                // Stretched spacing unit for a slower spacing speed.
                (60 * wpm - 37.2 * spacingWpm) / (wpm * spacingWpm) / 19
            } else dot

        // Gaps are 3 and 7 spacing units. With wpm 20 and spacingWpm 10 the unit is (1200 - 372) /
        // 200 / 19 ≈ 0.218 s against a 0.06 s dot. At spacingWpm == wpm the formula gives the dot
        // itself.
        val interletter: Double = 3 * intercharacter
        val interword: Double = 7 * intercharacter
        fun addElement(tone: Boolean, duration: Double, charIndex: Int) {
            elements.add(tone to duration)
            charIndexes.add(charIndex)
        }

        val words = tokenize(text)
        for ((wordI, word) in words.withIndex()) {
            if (wordI > 0) {
                // The word gap is credited to the first character of the next word, so during
                // silence currentCharIndex points at what comes next.
                addElement(false, interword, word[0].first)
            }
            for ((chI, chPair) in word.withIndex()) {
                val (charIndex, e: String) = chPair
                if (chI > 0) {
                    // Letter gaps likewise belong to the following character.
                    addElement(false, interletter, charIndex)
                }
                for (i: Int in e.indices) {
                    if (i > 0) {
                        addElement(false, dot, charIndex)
                    }
                    // Any symbol other than '.' is played as a dash of three dots.
                    val duration = when (e[i]) {
                        '.' -> dot
                        else -> dot * 3
                    }
                    addElement(true, duration, charIndex)
                }
            }
        }

        // Sample counts are truncated per element, so the played length can fall slightly short of
        // totalDuration.
        elementSamples = elements.firstOrNull()?.let {
            (it.second * sampleRate).toLong() } ?: 0
        totalDuration = elements.sumOf { it.second }
        // Empty or wholly unencodable text reports the end position at once.
        currentCharIndex = if (elements.isEmpty()) textLength else 0
    }

    override fun read(buffer: FloatArray, offset: Int, length: Int): Int {
        var i = 0
        while (i < length && elementIndex < elements.size) {
            val tone = elements[elementIndex].first
            // Distance in samples to the nearer edge of the element. It is zero at both ends, so
            // each element fades in and out with a raised cosine over rampLength (240 samples at
            // 48 kHz). Elements shorter than twice that never reach full level. A zero-sample
            // element gives -1 here, hence the clamp.
            val endDist = min(elementPos, elementSamples - elementPos - 1)
            val toneRamp = 0.5 - 0.5*cos(PI * min(1.0, endDist/rampLength).coerceAtLeast(0.0))
            val sample = if (tone) {
                amplitude * toneRamp * sin(tonePhase)
            } else if (offToneEnabled) {
                amplitude * holdShare * toneRamp * sin(gapTonePhase)
            } else 0.0

            // Both phases advance on every sample, whatever is playing, so tone and gap tone stay
            // phase-continuous across elements.
            gapTonePhase += 18221.2373908208 / sampleRate  // 2π × 2900 Hz
            // One subtraction keeps the phase within (0, 2π] only while the step per sample is at
            // most 2π.
            if (gapTonePhase > 2*PI) {
                gapTonePhase -= 2*PI
            }

            tonePhase += 2*PI * frequency / sampleRate
            if (tonePhase > 2*PI) {
                tonePhase -= 2*PI
            }
            buffer[offset + i] = sample.toFloat()

            ++i
            ++elementPos
            if (elementPos >= elementSamples) {
                ++elementIndex
                elementPos = 0
                elementSamples = elements.getOrNull(elementIndex)?.let {
                    (it.second * sampleRate).toLong() } ?: 0
                // Past the last element the index equals the text length, marking the end.
                currentCharIndex = if (elementIndex < elements.size) {
                    charIndexes[elementIndex]
                } else textLength
            }
        }
        // -1 signals the end of the message. A zero-length request returns 0 even after the end.
        return if (i == 0 && length > 0) -1 else i
    }

    companion object {
        /**
         * Returns a list (corresponding to words) of lists
         * (corresponding to sets of characters) of characters and
         * their source offsets.
         */
        fun tokenize(text: String): List<List<Pair<Int, String>>> {
            val TEXT = text.uppercase()
            var i = 0
            val words = mutableListOf<List<Pair<Int, String>>>()
            while (i < TEXT.length) {
                if (TEXT[i].isWhitespace()) {
                    ++i
                    continue
                }

                val characters: MutableList<Pair<Int, String>> = mutableListOf()
                while (i < TEXT.length && !TEXT[i].isWhitespace()) {
                    // A '<' opens a group only if a later '>' leaves at least one character
                    // between them.
                    val closeBracket =
                        if (TEXT[i] == '<') TEXT.indexOf('>', i)
                        else -1
                    val multiChar =
                        if (closeBracket > i + 1)
                            TEXT.substring(i + 1, closeBracket)
                        else ""

                    if (multiChar.isNotEmpty() && multiChar.none { it.isWhitespace() }) {
                        // Try to use the bracketed multi-character morse code representation.
                        var translated = MorseCode.encode("<${multiChar}>")
                        // Fallback that joins each letter's code with no gaps, e.g. "<DX>" gives
                        // "-.." + "-..-" = "-..-..-". One unencodable letter rejects the whole
                        // group.
                        if (translated == null) {
                            // See if we can build the morse letter
                            // from individual letters (e.g, for
                            // "<DX>").
                            translated =
                                multiChar.map { MorseCode.encode(it.toString()) }
                                    .takeIf { it.isEmpty() || !it.any { it == null } }
                                    ?.joinToString("")
                        }

                        if (translated != null) {
                            characters.add(i to translated)
                            i = closeBracket + 1
                            continue
                        }
                    }

                    // The unrecognized or single characters case - always use the next character.
                    MorseCode.encode(TEXT[i].toString())?.let {
                        characters.add(i to it)
                    }
                    ++i
                }
                // A word with nothing encodable is left out, so it adds no extra word gap.
                if (characters.isNotEmpty()) {
                    words.add(characters)
                }
            }
            return words
        }
    }
}
