package app.aprs.audio

import java.io.File
import java.io.RandomAccessFile

/** Writes 16-bit little-endian mono PCM after a reserved header, which [finish] writes before closing. */
class CaptureWriter(private val file: File, private val sampleRate: Int) {

    private val raf = RandomAccessFile(file, "rw").apply {
        setLength(0)
        write(ByteArray(44)) // Reserve the header; it is written in finish() once the length is known.
    }

    private var sampleCount = 0L

    private fun writeHeaderInt(value: Int) {
        raf.write(byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte()))
    }

    private fun writeHeaderShort(value: Int) {
        raf.write(byteArrayOf(value.toByte(), (value shr 8).toByte()))
    }

    fun writeSamples(buf: ShortArray, count: Int) {
        val bytes = ByteArray(count * 2)
        for (i in 0 until count) {
            val s = buf[i].toInt()
            bytes[i * 2] = (s and 0xff).toByte()
            bytes[i * 2 + 1] = (s shr 8 and 0xff).toByte()
        }
        raf.write(bytes)
        sampleCount += count
    }

    /** Duration of the samples written so far, in seconds. */
    fun durationSeconds(): Double = sampleCount.toDouble() / sampleRate

    val path: String get() = file.absolutePath

    /** Write the header once the sample count is known, then close the file. */
    fun finish() {
        try {
            val dataBytes = (sampleCount * 2).toInt()
            raf.seek(0)
            raf.write("RIFF".toByteArray(Charsets.US_ASCII))
            writeHeaderInt(36 + dataBytes)
            raf.write("WAVE".toByteArray(Charsets.US_ASCII))
            raf.write("fmt ".toByteArray(Charsets.US_ASCII))
            writeHeaderInt(16)
            writeHeaderShort(1)
            writeHeaderShort(1)
            writeHeaderInt(sampleRate)
            writeHeaderInt(sampleRate * 2)
            writeHeaderShort(2)
            writeHeaderShort(16)
            raf.write("data".toByteArray(Charsets.US_ASCII))
            writeHeaderInt(dataBytes)
        } finally {
            raf.close()
        }
    }
}
