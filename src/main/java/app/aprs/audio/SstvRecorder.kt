/*
 * Records SSTV audio to a capture file, resampled by DecimatingFilter toward 12 kHz with a 3 kHz
 * cutoff. A ring buffer keeps the last eight seconds of output, so each recording starts with
 * audio from before start was called. armTail ends a recording ten seconds of output later and
 * decides whether it is kept; stop closes the writer, deletes an unkept file and reports it
 * through onClosed.
 */
package app.aprs.audio

import android.util.Log
import app.framing.DecimatingFilter
import java.io.File
import java.io.IOException

internal class SstvRecorder(
    rate: Int,
    private val onClosed: (File, Boolean) -> Unit,
) {
    private val filter = DecimatingFilter(
        inputRate = rate,
        targetRate = 12000.0,
        cutoffHz = 3000.0,
    )
    val wavRate = filter.outputRate.toInt()
    /**
     * Eight seconds at wavRate; if wavRate is 12000, that is 96000 samples.
     */
    private val ring = ShortArray(wavRate * 8)
    private var writePos = 0
    private var bufferFull = false
    private var writer: CaptureWriter? = null
    private var file: File? = null
    private var keep = true
    /**
     * -1 means no tail is armed; otherwise it counts the output samples left before stop.
     */
    private var stopIn = -1L

    private val chunk = ShortArray(4096)
    private var chunkLen = 0

    private fun flushChunk() {
        if (chunkLen == 0) return
        try {
            writer?.writeSamples(chunk, chunkLen)
        } catch (e: IOException) {
            Log.w("AprsSstv", "could not write a recording: ${e.message}")
        }
        // The chunk is dropped even when writing failed, so one error loses at most 4096 samples.
        chunkLen = 0
    }

    fun start(next: File) {
        if (writer != null) stop()
        var w: CaptureWriter? = null
        try {
            next.parentFile?.mkdirs()
            w = CaptureWriter(next, sampleRate = wavRate)
            // The ring is written oldest first: once it has wrapped, from writePos to the end,
            // then from 0 up to writePos.
            if (bufferFull) w.writeSamples(ring.copyOfRange(writePos, ring.size), ring.size - writePos)
            w.writeSamples(ring.copyOfRange(0, writePos), writePos)
            writer = w
            file = next
            keep = true
            stopIn = -1
        } catch (e: IOException) {
            Log.w("AprsSstv", "could not start a recording: ${e.message}")
            // A writer opened before the failure is closed and its partial file removed.
            if (w != null) { try { w.finish() } catch (_: IOException) {}; next.delete() }
        }
    }

    fun stop() {
        flushChunk()
        val w = writer ?: return
        val f = file ?: return
        writer = null
        file = null
        stopIn = -1
        try {
            w.finish()
        } catch (e: IOException) {
            Log.w("AprsSstv", "could not finish a recording: ${e.message}")
        }
        // onClosed still receives the path of a deleted file, together with keep false.
        if (!keep) f.delete()
        onClosed(f, keep)
    }

    fun armTail(saveFile: Boolean) {
        if (writer == null) return
        keep = saveFile
        stopIn = wavRate * 10L
    }

    fun write(samples: FloatArray, length: Int) {
        for (i in 0 until length) {
            val out = filter.push(samples[i]) ?: continue
            // Clamped before scaling, so 1.5 becomes 32767 and 0.5 becomes 16383.
            val sample = (out.coerceIn(-1f, 1f) * 32767f).toInt().toShort()

            ring[writePos] = sample
            writePos++
            if (writePos == ring.size) {
                writePos = 0
                bufferFull = true
            }

            if (writer != null) {
                chunk[chunkLen] = sample
                chunkLen++
                if (chunkLen == chunk.size) flushChunk()

                // When the count reaches zero, stop runs in the middle of the loop; later samples
                // still fill the ring but no longer go to a file.
                if (stopIn > 0 && --stopIn == 0L) stop()
            }
        }
        flushChunk()
    }

    companion object {
    }
}
