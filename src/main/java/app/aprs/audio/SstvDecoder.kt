/*
 * Takes 16-bit audio buffers on the caller's thread, measures their level and passes copies
 * through a bounded queue to a daemon decode thread. That thread runs an sstv decoder, an optional
 * recorder and a CW ID listener, and rebuilds all three whenever the key carried in a buffer
 * changes. Decoder callbacks write a preview to the cache directory at most once a second, and a
 * PNG under files/sstv when an image ends. Each step is reported to the SstvListener as a map of
 * values. start must run before feedAudio has any effect, and stop ends the thread and clears the
 * previews.
 */
package app.aprs.audio

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import sstv.Image
import sstv.SstvMode

/**
 * When context returns null, no files are written and picture paths are reported as empty strings.
 */
class SstvDecoder(private val context: () -> Context?, private val events: SstvListener) {
    interface SstvListener {
        fun onImageStarted(values: Map<String, Any?>)
        fun onImageProgress(values: Map<String, Any?>)
        fun onImageComplete(values: Map<String, Any?>)
        fun onError(message: String)
        fun onIdHeard(values: Map<String, Any?>)
        fun onRecordingSaved(values: Map<String, Any?>)
    }
    private val running = AtomicBoolean(false)
    @Volatile private var decoder: sstv.SstvDecoder? = null
    @Volatile private var thread: Thread? = null
    @Volatile private var recording = false
    private var recorder: SstvRecorder? = null
    private var cwId: SstvIdListener? = null
    @Volatile var level = 0f
        private set
    @Volatile private var droppedBuffers = 0
    /**
     * Capacity 1024 buffers; start replaces the queue, so buffers left from a previous run are
     * discarded.
     */
    private var queue = ArrayBlockingQueue<ShortArray>(1024)
    @Volatile private var startTime = 0L
    @Volatile private var lastPreviewTime = 0L
    @Volatile private var liveCounter = 0
    @Volatile private var paused = false
    private var lockedMode = ""
    @Volatile private var modes: List<SstvMode> = emptyList()
    private val listener = object : sstv.SstvDecoder.Listener {
        override fun onStart(image: Image) {
            startTime = System.currentTimeMillis()
            lastPreviewTime = 0L
            val appContext = context()
            val directory = appContext?.getFilesDir()?.let { File(it, "sstv") }
            // This path is reported before the PNG exists; writePicture later builds the same
            // name, because startTime stays unchanged until the next onStart.
            val picture = if (directory == null) "" else "file://" + File(directory, baseName(image) + ".png").absolutePath
            if (directory != null) recorder?.start(File(directory, baseName(image) + ".wav"))
            events.onImageStarted(mapOf("mode" to image.mode.name, "width" to image.width, "height" to image.height, "fromVis" to image.hasVisHeader, "mistuneHz" to image.frequencyOffset, "startedAt" to startTime.toDouble(), "picture" to picture))
            cwId?.finishPicture(picture)
        }
        override fun onLinesReady(image: Image, firstLine: Int, lastLine: Int) {
            if (image.stopReason != null) return
            val now = System.currentTimeMillis()
            // Throttles previews to one per second: calls at 0, 400 and 1100 ms after a preview
            // produce one more preview, at 1100 ms.
            if (now - lastPreviewTime < 1_000L) return
            lastPreviewTime = now
            val preview = writePreview(image) ?: return
            events.onImageProgress(mapOf("mode" to image.mode.name, "linesDone" to image.lineCount, "height" to image.height, "preview" to ("file://" + preview.absolutePath)))
        }
        override fun onComplete(image: Image) {
            val endedAt = System.currentTimeMillis()
            // Images shorter than 16 lines get no picture, and the recorder's tail is armed with
            // false.
            val picture = if (image.lineCount >= 16) writePicture(image) else null
            deleteLiveFiles()
            recorder?.armTail(picture != null)
            events.onImageComplete(mapOf("mode" to image.mode.name, "width" to image.width, "height" to image.height, "linesDone" to image.lineCount, "finish" to (image.stopReason?.name?.lowercase(Locale.ROOT) ?: "complete"), "fromVis" to image.hasVisHeader, "slantPpm" to image.clockErrorPpm, "syncsFound" to image.syncPulseCount, "startedAt" to startTime.toDouble(), "finishedAt" to endedAt.toDouble(), "uri" to (picture?.let { "file://" + it.absolutePath } ?: "")))
            // trailingMs is passed on as seconds, so 2500 ms becomes 2.5.
            cwId?.beginPicture(picture?.let { "file://" + it.absolutePath } ?: "", image.trailingMs / 1000.0)
        }
    }
    fun feedAudio(buffer: ShortArray, samples: Int, key: Int) {
        if (!running.get() || paused) return
        var sumSquares = 0.0
        for (index in 0 until samples) sumSquares += buffer[index].toDouble() * buffer[index].toDouble()
        // RMS scaled to full scale, so a buffer of samples all at 16384 gives 0.5; with zero
        // samples the divisor becomes 1 and the level is 0.
        level = (sqrt(sumSquares / samples.coerceAtLeast(1)) / 32_768.0).toFloat()
        // The extra last slot carries key / 100 to the decode thread.
        val packet = ShortArray(samples + 1)
        System.arraycopy(buffer, 0, packet, 0, samples)
        // Integer division truncates: key 14550 is sent as 145 and read back as 14500. Keys up to
        // 3276799 fit in a Short.
        packet[samples] = (key / 100).toShort()
        // When the queue is full, the oldest buffer is dropped so the newest one is kept, and the
        // drop is counted.
        if (!queue.offer(packet)) { queue.poll(); queue.offer(packet); droppedBuffers += 1 }
    }
    fun setLockedMode(value: String) {
        lockedMode = value
        decoder?.forcedMode = modes.firstOrNull { it.name == lockedMode }
    }
    fun setPaused(value: Boolean) { paused = value }
    fun start(modes: List<SstvMode>, locked: String, saveRecording: Boolean) {
        // Stopping first means a restart waits for the old thread before replacing the queue and
        // the decoder.
        stop()
        this.modes = modes
        setLockedMode(locked)
        recording = saveRecording
        queue = ArrayBlockingQueue(1024)
        droppedBuffers = 0
        running.set(true)
        thread = Thread({
            var scratch = FloatArray(0)
            var currentKey = 0
            while (running.get()) {
                // The timed poll lets the loop see running turn false within about 200 ms, even
                // when no audio arrives.
                val buffer = try { queue.poll(200, TimeUnit.MILLISECONDS) ?: continue } catch (interrupted: InterruptedException) { return@Thread }
                val samples = buffer.size - 1
                val key = buffer[samples].toInt() * 100
                // A null decoder, whether on the first buffer or after a decode failure, forces a
                // rebuild even when the key is unchanged.
                if (key != currentKey || decoder == null) {
                    decoder?.interrupt(); recorder?.stop(); cwId?.cancel()
                    decoder = sstv.SstvDecoder(key, listener, this.modes)
                    decoder?.forcedMode = this.modes.firstOrNull { it.name == lockedMode }
                    recorder = if (recording) SstvRecorder(key, ::recordingClosed) else null
                    cwId = SstvIdListener(key, ::idHeard)
                    currentKey = key
                }
                // The scratch array only grows and is reused, so it can be longer than samples.
                if (scratch.size < samples) scratch = FloatArray(samples)
                for (index in 0 until samples) scratch[index] = buffer[index] / 32_768f
                recorder?.write(scratch, samples)
                // Setting the decoder to null makes the next buffer rebuild the decoder, the
                // recorder and the ID listener.
                try { decoder?.feed(scratch, 0, samples) } catch (error: RuntimeException) { Log.e("AprsSstv", "decoder failed", error); events.onError("decoder failed: ${error.message}"); decoder = null; recorder?.stop() }
                // A failure here replaces only the ID listener and keeps the current decoder.
                try { cwId?.pushSamples(scratch, samples) } catch (error: RuntimeException) { Log.e("AprsSstv", "CW ID failed", error); cwId = SstvIdListener(currentKey, ::idHeard) }
            }
        }, "aprs-sstv-decode").also { it.isDaemon = true; it.start() }
    }
    private fun recordingClosed(file: File, kept: Boolean) {
        val picture = File(file.parentFile, file.nameWithoutExtension + ".png")
        // A recording is kept only when a PNG with the same base name exists.
        if (!picture.exists()) file.delete()
        // Duration skips the 44-byte WAV header and counts 2 bytes per sample: 240044 bytes at
        // 12000 Hz gives 10 s. The rate falls back to 12000 when there is no recorder.
        if (kept && file.exists()) { val ready = mapOf("picture" to ("file://" + picture.absolutePath), "recording" to ("file://" + file.absolutePath), "bytes" to file.length().toDouble(), "seconds" to ((file.length() - 44).coerceAtLeast(0).toDouble() / 2.0 / (recorder?.wavRate ?: 12_000))); events.onRecordingSaved(ready) }
    }
    private fun idHeard(report: SstvIdListener.Report) {
        events.onIdHeard(mapOf("picture" to report.picture, "text" to report.text, "after" to report.after, "final" to report.final, "pitchHz" to report.pitchHz, "wpm" to report.wpm))
    }
    fun stop() {
        // getAndSet makes repeated calls no-ops until the next start.
        if (!running.getAndSet(false)) return
        // The join is skipped when stop runs on the decode thread itself, and it waits at most one
        // second.
        thread?.takeIf { it !== Thread.currentThread() }?.join(1_000)
        thread = null; decoder?.interrupt(); decoder = null
        recorder?.stop(); recorder = null; cwId?.cancel(); cwId = null
        level = 0f; deleteLiveFiles()
    }
    fun currentImage(): Image? = decoder?.getCurrentImage()
    val dropped: Int get() = droppedBuffers
    val isRunning: Boolean get() = running.get()
    private fun writePicture(image: Image): File? {
        val directory = context()?.filesDir?.let { File(it, "sstv") } ?: return null
        // The PNG is written to a .part file and then renamed, so the final name appears only once
        // the file is complete. Any IOException yields null.
        return try { directory.mkdirs(); val file = File(directory, "${baseName(image)}.png"); val temp = File(directory, "${file.name}.part"); temp.outputStream().use { renderBitmap(image, image.lineCount).compress(Bitmap.CompressFormat.PNG, 100, it) }; if (!temp.renameTo(file)) throw IOException("could not rename ${temp.name}"); file } catch (error: IOException) { Log.w("AprsSstv", "could not write the picture: ${error.message}"); null }
    }
    private fun writePreview(image: Image): File? {
        val cache = context()?.cacheDir ?: return null
        // After writing preview N, the file for N-3 is deleted, so at most three previews remain;
        // writing 5 deletes 2.
        return try { val file = File(cache, "sstv-live-${liveCounter++}.jpg"); file.outputStream().use { renderBitmap(image, image.height).compress(Bitmap.CompressFormat.JPEG, 85, it) }; File(cache, "sstv-live-${liveCounter - 3}.jpg").delete(); file } catch (error: IOException) { Log.w("AprsSstv", "could not write the preview: ${error.message}"); null }
    }
    /**
     * Rows are clamped to 1..height. Pictures render only the decoded lines, while previews render
     * the full height.
     */
    private fun renderBitmap(image: Image, lines: Int) = Bitmap.createBitmap(image.pixels, 0, image.width, image.width, lines.coerceIn(1, image.height), Bitmap.Config.ARGB_8888)
    /**
     * Each run of characters other than lowercase letters and digits becomes '-', so mode "Robot
     * 36" gives "<startTime>-robot-36".
     */
    private fun baseName(image: Image) = "$startTime-${image.mode.name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-")}"
    /**
     * Removes every preview file, not just the last three.
     */
    private fun deleteLiveFiles() { context()?.cacheDir?.listFiles { file -> file.name.startsWith("sstv-live-") }?.forEach { it.delete() } }

    companion object
}
