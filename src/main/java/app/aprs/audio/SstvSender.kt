package app.aprs.audio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import morse.MorseToneGenerator
import sstv.ImageSegment
import sstv.Segment
import sstv.SegmentSequence
import sstv.SstvMode
import sstv.SilenceSegment

/**
 * Builds and transmits one picture.
 *
 * What this class does around the encoder:
 *  - loading and resizing the picture,
 *  - the closing Morse identification, when a call sign is given,
 *  - playing it, or writing it to a WAV, at the audio-channel sample rate.
 *
 * Same pattern as [CwSender]: at most one send at a time, and a session always
 * ends with exactly one [SstvEvents.onResult].
 */
internal class SstvSender(private val events: SstvEvents) {

  /** What to send.  [picturePath] is a local file URI or a bare path. */
  internal class SstvRequest(
    val mode: SstvMode,
    val picturePath: String,
    val cwId: String,
    val wpm: Double,
    val pitchHz: Double,
    val isFinal: Boolean,
    val holdFraction: Double,
  )

  interface SstvEvents {
    /** Lines sent so far, out of the total. */
    fun onProgress(payload: Map<String, Any?>)
    fun onResult(payload: Map<String, Any?>)
  }

  @Volatile private var thread: Thread? = null
  private val cancelled = AtomicBoolean(false)

  val isSending: Boolean
    get() = thread?.isAlive == true

  private fun buildIdMessage(request: SstvRequest, sampleRate: Double): MorseToneGenerator? {
    val text = request.cwId.trim()
    // A blank or whitespace-only call sign means no identification and no gap segment.
    if (text.isEmpty()) return null
    return MorseToneGenerator(
      text,
      request.wpm,
      request.pitchHz,
      sampleRate,
      offToneEnabled = request.isFinal,
      holdShare = request.holdFraction,
    )
  }

  /** Decode, resize to the mode and read out as ARGB pixels. */
  private fun loadPixels(path: String, mode: SstvMode): IntArray {
    val source = BitmapFactory.decodeFile(path.removePrefix("file://"))
      ?: throw IllegalArgumentException("no picture at $path")
    val bitmap = if (source.width == mode.width && source.height == mode.height) {
      source
    } else {
      Bitmap.createScaledBitmap(source, mode.width, mode.height, true)
    }
    val pixels = IntArray(mode.width * mode.height)
    // The stride equals the width, so the array fills row by row with no gaps.
    bitmap.getPixels(pixels, 0, mode.width, 0, 0, mode.width, mode.height)
    // The scaled copy is freed on its own only when it is a different object from the source.
    if (bitmap !== source) bitmap.recycle()
    source.recycle()
    return pixels
  }

  private fun buildSequence(
    image: ImageSegment,
    idMessage: MorseToneGenerator?,
    sampleRate: Double,
  ): Segment = SegmentSequence(listOfNotNull(
    SilenceSegment(0.5, sampleRate),
    image,
    // The identification, when there is one, follows the image after a short gap.
    if (idMessage != null) SilenceSegment(0.1, sampleRate) else null,
    idMessage,
    SilenceSegment(0.3, sampleRate),
  ))

  /**
   * Write the picture, with its identification, to a 12 kHz WAV without touching
   * the radio.  Returns the duration in seconds.
   */
  fun writeWav(request: SstvRequest, target: File): Double {
    val pixels = loadPixels(request.picturePath, request.mode)
    val sampleRate = 12000.0
    val image = ImageSegment(request.mode, pixels, sampleRate)
    val sequence = buildSequence(image, buildIdMessage(request, sampleRate), sampleRate)

    target.parentFile?.mkdirs()
    val writer = CaptureWriter(target, sampleRate.toInt())
    val buffer = FloatArray(4096)
    val shorts = ShortArray(4096)
    var samples = 0L
    try {
      while (true) {
        val read = sequence.read(buffer, 0, buffer.size)
        if (read < 0) break
        for (i in 0 until read) {
          // Clamp before scaling so an overshoot cannot wrap: 1.2 would give 39320, past
          // Short.MAX_VALUE, while 0.5 gives 16383.
          shorts[i] = (buffer[i].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
        }
        writer.writeSamples(shorts, read)
        samples += read.toLong()
      }
    } finally {
      // Runs even when reading throws, so the file is always closed out.
      writer.finish()
    }
    // Samples over rate: 1,440,000 samples at 12 kHz is 120 s.
    return samples.toDouble() / sampleRate
  }

  /** Estimated on-air time for [request], including the closing identification. */
  fun estimateDuration(request: SstvRequest): Double {
    val sampleRate = 48000.0
    // Only durationMs is read here, so the picture file is not loaded.
    val image = ImageSegment(request.mode, IntArray(request.mode.width * request.mode.height), sampleRate).durationMs() / 1000.0
    val id = buildIdMessage(request, sampleRate)?.let { it.totalDuration + 0.1 } ?: 0.0
    // Mirrors buildSequence: 0.5 s lead, the image, a 0.1 s gap plus the identification when there
    // is one, then 0.3 s tail.
    return 0.5 + image + id + 0.3
  }

  /** Load, render and transmit [request], reporting one result when it ends. */
  fun send(
    request: SstvRequest,
    engine: AprsAudioModem,
    onStart: () -> Unit,
    onEnd: () -> Unit,
    speakerCopy: SpeakerCopy?,
  ) {
    if (isSending) throw IllegalStateException("a picture is already being sent")
    // Read the file on the caller's thread, so an unreadable picture throws here
    // before anything goes on the air.
    val pixels = loadPixels(request.picturePath, request.mode)
    // Cleared before the worker starts, so a cancel from an earlier send does not stop this one.
    cancelled.set(false)

    thread = thread(isDaemon = true, name = "aprs-sstv-send") {
      val viaChannel = engine.isRunning
      // The speaker path always plays at 48 kHz, so the sequence is rendered at the rate it is
      // played.
      val sampleRate = if (viaChannel) engine.sampleRate else 48000
      val image = ImageSegment(request.mode, pixels, sampleRate.toDouble())
      val idMessage = buildIdMessage(request, sampleRate.toDouble())
      val sequence = buildSequence(image, idMessage, sampleRate.toDouble())

      val progress = thread(isDaemon = true, name = "aprs-sstv-send-progress") {
        try {
          while (true) {
            events.onProgress(mapOf(
              "linesSent" to image.linesSent(),
              "height" to request.mode.height,
              "part" to if (image.linesSent() >= request.mode.height && idMessage != null) "id" else "picture",
            ))
            // Reports every half second until the send ends and interrupts this thread.
            Thread.sleep(500)
          }
        } catch (_: InterruptedException) {
          // just stop
        }
      }

      onStart()
      // Stays "failed" when a RuntimeException ends the send, with its message as the reason.
      var result = "failed"
      var errorMessage = ""
      try {
        // Time limit for the send: estimated air time plus 30 s, in ms; a 110 s estimate gives
        // 140000.
        val limit = ((estimateDuration(request) + 30.0) * 1000).toLong()
        val completed = if (viaChannel) {
          engine.sendSound(sequence, cancelled, limit, speakerCopy)
        } else {
          // The phone's own speaker, with no cable.
          SoundPlayer.playSound(sequence, 48000, cancelled, speakerCopy)
        }
        result = if (completed) "sent" else "stopped"
      } catch (cause: RuntimeException) {
        Log.e("AprsSstv", "sending failed", cause)
        result = "failed"
        errorMessage = cause.message ?: "could not send"
      } finally {
        // Progress stops and onEnd runs before onResult, on every path through the try.
        progress.interrupt()
        onEnd()
      }
      events.onResult(mapOf(
        "result" to result,
        "reason" to errorMessage,
        "via" to if (viaChannel) "audio-channel" else "phone",
        "mode" to request.mode.name,
        "linesSent" to image.linesSent(),
        "height" to request.mode.height,
      ))
    }
  }

  fun cancel() {
    cancelled.set(true)
  }
}
