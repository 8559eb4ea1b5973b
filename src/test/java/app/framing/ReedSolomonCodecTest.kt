package app.framing

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ReedSolomonCodecTest {
    private val rs = ReedSolomonCodec(16)
    private val block = ByteArray(48) { it.toByte() }.also { rs.encode(it, 0, 32).copyInto(it, 32) }

    @Test
    fun checkBytesAreFx25s() {
        // RS(48,32) over GF(2^8) with 0x11D and first root alpha^1, data first; worked out by
        // zxing's GenericGF(0x11D, 256, 1).
        val expected = "95c8f6c9309d9bd91501a22eb54c3454".chunked(2).map { it.toInt(16).toByte() }
        assertEquals(expected, block.copyOfRange(32, 48).toList())
    }

    @Test
    fun erasuresDoubleWhatCanBeCorrected() {
        // Sixteen bad bytes are more than 16 check bytes correct unaided, but not as erasures.
        val received = block.copyOf()
        val positions = IntArray(16) { it * 3 }
        for (p in positions) received[p] = (received[p].toInt() xor 0x5A).toByte()
        assertEquals(-1, rs.decode(received.copyOf(), 48))
        assertEquals(16, rs.decodeWithErasures(received, 48, positions, 16))
        assertArrayEquals(block, received)
    }
}
