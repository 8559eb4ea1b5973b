/*
 * Round-trips Morse: MorseToneGenerator renders text at 20 wpm and 700 Hz as 8000 Hz float
 * samples, MorseDecoder takes them in 1024-sample blocks, and its last report must be final with
 * the same text, speed and pitch.
 */
package morse

import org.junit.Assert.assertEquals
import org.junit.Test

class MorseTest {
    @Test
    fun generatedTextDecodesBack() {
        val rate = 8000
        val reports = ArrayList<MorseDecoder.Report>()
        val decoder = MorseDecoder(rate) { reports.add(it) }
        val tone = MorseToneGenerator("CQ DE TEST K", 20.0, 700.0, rate.toDouble())
        val buffer = FloatArray(1024)
        while (true) {
            val n = tone.read(buffer, 0, buffer.size)
            // A negative count from read means the tone has ended.
            if (n < 0) break
            decoder.feed(buffer, 0, n)
        }
        // Silence closes the transmission.
        buffer.fill(0f)
        // 8 * 8000 / 1024 = 62 blocks, about 7.9 s of silence, which is enough for the decoder to
        // report final.
        repeat(8 * rate / buffer.size) { decoder.feed(buffer, 0, buffer.size) }
        val last = reports.last()
        assertEquals(true, last.final)
        assertEquals("CQ DE TEST K", last.text)
        assertEquals(20.0, last.wpm, 2.0)
        assertEquals(700.0, last.pitchHz, 20.0)
    }
}
