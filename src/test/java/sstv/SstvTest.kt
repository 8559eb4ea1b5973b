package sstv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.pcm

class SstvTest {
    private val rate = 8000

    // Small modes in the tables' own form: an RGB mode, a YUV mode whose scans alternate V and U
    // (told apart by the tone after Y) and a YUV mode with two rows per scan.
    private val tables = listOf(
        mapOf("name" to "RGB", "vis" to 44, "width" to 32, "height" to 16, "linesPerScan" to 1, "colour" to "rgb",
            "layouts" to listOf(listOf(listOf("sync", 5), listOf("tone", 1, 1500), listOf("pixels", 30, "G"),
                listOf("tone", 1, 1500), listOf("pixels", 30, "B"), listOf("tone", 1, 1500), listOf("pixels", 30, "R")))),
        mapOf("name" to "YUV", "vis" to 8, "width" to 32, "height" to 16, "linesPerScan" to 1, "colour" to "yuv",
            "leadInMs" to 10,
            "layouts" to listOf(
                listOf(listOf("sync", 9), listOf("tone", 3, 1500), listOf("pixels", 60, "Y"), listOf("tone", 4.5, 1500),
                    listOf("tone", 1.5, 1900), listOf("pixels", 30, "V")),
                listOf(listOf("sync", 9), listOf("tone", 3, 1500), listOf("pixels", 60, "Y"), listOf("tone", 4.5, 2300),
                    listOf("tone", 1.5, 1900), listOf("pixels", 30, "U")))),
        mapOf("name" to "YUV2", "vis" to 95, "width" to 32, "height" to 16, "linesPerScan" to 2, "colour" to "yuv",
            "layouts" to listOf(listOf(listOf("sync", 20), listOf("tone", 2, 1500), listOf("pixels", 40, "Y"),
                listOf("pixels", 40, "V"), listOf("pixels", 40, "U"), listOf("pixels", 40, "Y2")))),
    )
    private val modes = SstvModeParser.parseModes(tables)

    // Four blocks of colour, split at row 8 and column 16; odd rows are 48 brighter in each
    // component, which changes luminance only.
    private val colours = intArrayOf(0xFFC02020.toInt(), 0xFF20A040.toInt(), 0xFF3040C0.toInt(), 0xFFC0C080.toInt())
    private fun colour(mode: SstvMode, x: Int, y: Int) =
        colours[y / (mode.height / 2) * 2 + x / (mode.width / 2)] + 0x303030 * (y % 2)
    private fun picture(mode: SstvMode) = IntArray(mode.width * mode.height) { colour(mode, it % mode.width, it / mode.width) }

    /**
     * Sends [lead] then [mode]'s picture with [shiftHz] of mistuning and returns the last picture
     * the decoder completed.
     */
    private fun sendAndDecode(mode: SstvMode, shiftHz: Double = 0.0, lead: FloatArray = FloatArray(0), table: List<SstvMode> = modes): Image {
        val audio = shift(lead + pcm(SilenceSegment(0.3, rate.toDouble()), ImageSegment(mode, picture(mode), rate.toDouble()),
            SilenceSegment(0.3, rate.toDouble())), shiftHz)
        var complete: Image? = null
        val decoder = SstvDecoder(rate, object : SstvDecoder.Listener {
            override fun onStart(image: Image) {}
            override fun onLinesReady(image: Image, startLine: Int, endLine: Int) {}
            override fun onComplete(image: Image) { complete = image }
        }, table)
        decoder.feed(audio, 0, audio.size)
        return complete ?: throw AssertionError("${mode.name}: no picture completed")
    }

    // Moves every frequency up by shiftHz: the signal plus j times its Hilbert transform (a
    // windowed FIR), turned by the shift, real part.
    private fun shift(x: FloatArray, shiftHz: Double): FloatArray {
        if (shiftHz == 0.0) return x
        val m = 40
        val h = DoubleArray(2 * m + 1) { k ->
            val j = k - m
            if (j % 2 == 0) 0.0 else 2.0 / (Math.PI * j) * (0.54 + 0.46 * Math.cos(Math.PI * j / m))
        }
        return FloatArray(x.size) { n ->
            var q = 0.0
            for (k in h.indices) if (n - k >= 0) q += h[k] * x[n - k]
            val i = if (n - m >= 0) x[n - m].toDouble() else 0.0
            val w = 2.0 * Math.PI * shiftHz * n / rate
            (i * Math.cos(w) - q * Math.sin(w)).toFloat()
        }
    }

    private fun assertColours(image: Image) {
        for (block in colours.indices) {
            val x = (block % 2) * image.width / 2 + image.width / 4
            val top = (block / 2) * image.height / 2 + image.height / 4
            for (y in top..top + 1) {
                val expected = colour(image.mode, x, y)
                val got = image.pixels[y * image.width + x]
                for (shift in intArrayOf(16, 8, 0)) {
                    assertEquals("${image.mode.name} at $x,$y: ${Integer.toHexString(got)}",
                        (expected shr shift and 0xFF).toDouble(), (got shr shift and 0xFF).toDouble(), 16.0)
                }
            }
        }
    }

    @Test
    fun picturesSentInEachModeDecodeBack() {
        for (mode in modes) {
            val image = sendAndDecode(mode)
            assertEquals(mode, image.mode)
            assertTrue(image.hasVisHeader)
            assertEquals(StopReason.COMPLETE, image.stopReason)
            assertEquals(mode.height, image.lineCount)
            assertColours(image)
        }
    }

    @Test
    fun mistunedPictureDecodesWithItsOffset() {
        val image = sendAndDecode(modes[1], 150.0)
        assertEquals(150.0, image.frequencyOffset, 15.0)
        assertEquals(StopReason.COMPLETE, image.stopReason)
        assertColours(image)
    }

    @Test
    fun aHeaderHeardDuringAMistunedPictureStartsTheNext() {
        // The first picture, of 64 lines, is cut two seconds in and still runs when the next header comes.
        val tall = SstvModeParser.parseModes(listOf(tables[0] + mapOf("name" to "Tall", "vis" to 12, "height" to 64)))[0]
        val cut = pcm(SilenceSegment(0.3, rate.toDouble()), ImageSegment(tall, picture(tall), rate.toDouble()))
        val image = sendAndDecode(modes[0], 150.0, cut.copyOf(rate * 2) + pcm(SilenceSegment(1.6, rate.toDouble())), modes + tall)
        assertEquals(listOf(modes[0], true, StopReason.COMPLETE), listOf(image.mode, image.hasVisHeader, image.stopReason))
        assertColours(image)
    }
}
