/*
 * Checks CrcChecker's CRC-16 on the standard test string, both alone and with its FCS appended.
 */
package app.framing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CrcCheckerTest {
    @Test
    fun checkValueAndTrailingFcs() {
        val data = "123456789".toByteArray()
        // CRC-16/X-25's published check value.
        assertEquals(0x906E, CrcChecker.crc16(data))
        // The FCS goes low byte first; 11 counts all the bytes.
        assertTrue(CrcChecker.hasValidCrc(data + byteArrayOf(0x6E, 0x90.toByte()), 11))
    }
}
