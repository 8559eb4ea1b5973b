/*
 * Round-trips a KISS-framed APRS frame through Modem's encoder and its 48 kHz demodulator in each
 * radio mode, both plain and with FX.25 check bytes. It also checks that FX.25 repairs bit errors
 * planted in the encoded bits.
 */
package app.framing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.ax25Address

class ModemTest {
    /** An APRS UI frame, N0CALL to APRS: addresses, control 0x03, PID 0xF0, then the text. */
    private val frame = ax25Address("APRS", 0x60) + ax25Address("N0CALL", 0x61) +
        byteArrayOf(0x03, 0xF0.toByte()) + "!4903.50N/07201.75W-test".toByteArray()
    private val kiss = Kiss.encodeFrame(frame)

    private fun receive(mode: RadioMode, pcm: ShortArray): Pair<Modem, List<ByteArray>> {
        val frames = mutableListOf<ByteArray>()
        // The callback collects every frame the receiver decodes, in KISS form.
        val receiver = Modem(48000, mode = mode) { frames.add(it) }
        receiver.feedSamples(pcm, pcm.size)
        return receiver to frames
    }

    private fun roundTrip(mode: RadioMode, checkBytes: Int) {
        val sender = Modem(48000, mode = mode) {}
        sender.fecCheckBytes = checkBytes
        // encode takes the KISS bytes, and the receiver must hand back exactly one identical KISS
        // frame.
        val (_, frames) = receive(mode, sender.encode(kiss)!!)
        assertEquals(1, frames.size)
        assertEquals(kiss.toList(), frames[0].toList())
    }

    @Test
    fun vhf1200RoundTrip() = roundTrip(RadioMode.vhf1200, 0)

    @Test
    fun hf300RoundTrip() = roundTrip(RadioMode.hf300, 0)

    @Test
    fun fx25RoundTrip() = roundTrip(RadioMode.vhf1200, 16)

    @Test
    fun fx25CorrectsCorruptedBytes() {
        val bits = HdlcEncoder().encodePayloads(listOf(frame), 20, 3, 16)
        // Past the flags and the 64-bit tag, inverting one line level flips two bits of a byte.
        for (byte in intArrayOf(5, 20, 70)) {
            // For byte 5 this is 20 flags of 8 bits, then 64 tag bits, then 5 × 8 + 3, which gives
            // bit 267.
            val at = 20 * 8 + 64 + byte * 8 + 3
            bits[at] = !bits[at]
        }
        val (receiver, frames) = receive(RadioMode.vhf1200, Modulator(48000, RadioMode.vhf1200).modulate(bits))
        assertEquals(kiss.toList(), frames.single().toList())
        // Three bytes were hit, and the 16 check bytes of RS(80,64) repair them all.
        assertEquals("FX.25 RS(80,64) corrected 3 bytes", receiver.consumeStatus())
    }
}
