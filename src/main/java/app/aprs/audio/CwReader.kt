package app.aprs.audio

import android.util.Log
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.sqrt
import morse.MorseDecoder

/**
 * Turns the audio-channel input into RX morse reports.
 *
 * Reports are grouped in "overs": each report carries its over number and the
 * current decoded text, and `final` marks the end of an over.
 */
internal class CwReader(private val events: ReportListener) {

  fun interface ReportListener {
    fun onReport(payload: Map<String, Any?>)
  }

  private val running = AtomicBoolean(false)
  @Volatile private var thread: Thread? = null
  /** Pitch range for tone detection, Hz. */
  @Volatile private var minHz = 300.0
  @Volatile private var maxHz = 2500.0

  /** Latest decoded text. */
  @Volatile var text: String = ""
    private set

  /** RMS level of the latest chunk fed in, 0..1. */
  @Volatile var level = 0f
    private set

  /** Chunks dropped because the reader fell behind; reset by [start]. */
  @Volatile var droppedChunks = 0
    private set

  /** When set, feedSamples ignores its input. */
  @Volatile var muted = false

  /** System time of the latest received element. */
  @Volatile var lastHeardMillis = 0L
    private set

  /** Over number of the latest report, handed on to a rebuilt decoder. */
  @Volatile private var overCount = 0
  @Volatile private var overReader: MorseDecoder? = null

  val heardPitchHz: Double? get() = overReader?.pitchHz
  val heardWpm: Double? get() = overReader?.wpm

  val isRunning: Boolean get() = running.get()

  private fun heard(report: MorseDecoder.Report) {
    overCount = report.over
    events.onReport(mapOf(
      "over" to report.over,
      "text" to report.text,
      "final" to report.final,
      "pitchHz" to report.pitchHz,
      "wpm" to report.wpm,
      "startedAt" to report.startedAt.toDouble(),
    ))
  }

  // Audio is pushed here by feedSamples and consumed by the reader thread.
  private var queue = ArrayBlockingQueue<ShortArray>(1024)

  /** Start decoding the tone in [minPitchHz, maxPitchHz]. The audio arrives via [feedSamples]. */
  fun start(minPitchHz: Double, maxPitchHz: Double) {
    stop()
    minHz = minPitchHz.coerceIn(300.0, 2400.0)
    // The band stays at least 100 Hz wide: start(2450.0, 2000.0) gives 2400 to 2500 Hz.
    maxHz = maxPitchHz.coerceIn(minHz + 100, 2500.0)
    // A fresh queue, so chunks fed before a restart are never decoded.
    queue = ArrayBlockingQueue(1024)
    droppedChunks = 0
    overCount = 0
    running.set(true)
    thread = thread(isDaemon = true, name = "aprs-cw-read") { readLoop() }
  }

  fun stop() {
    // A second stop, or a stop before any start, does nothing.
    if (!running.getAndSet(false)) return
    // The join is skipped when stop runs on the reader thread itself, which would wait on itself;
    // one second covers the 200 ms poll.
    thread?.takeUnless { it === Thread.currentThread() }?.join(1000)
    thread = null
    try {
      overReader?.reset()
    } catch (e: RuntimeException) {
      Log.w("AprsCw", "could not end the over: ${e.message}")
    }
    overReader = null
    level = 0f
    lastHeardMillis = 0L
    text = ""
  }

  /**
   * Queue a chunk of the capture for decoding. [sampleRate] is the capture rate.
   * Never blocks: when the queue is full the oldest chunk is dropped.
   */
  fun feedSamples(samples: ShortArray, count: Int, sampleRate: Int) {
    if (!running.get() || muted) return
    var energy = 0.0
    for (i in 0 until count) {
      val s = samples[i].toDouble()
      energy += s * s
    }
    // count is held at 1 or more so an empty chunk gives level 0 instead of dividing by zero.
    level = (sqrt(energy / count.coerceAtLeast(1)) / 32768.0).toFloat()
    // The rate travels in the last element of the chunk, in hundreds of Hz.
    val copy = ShortArray(count + 1)
    System.arraycopy(samples, 0, copy, 0, count)
    // The rate travels as hundreds of Hz in one short: 48000 is stored as 480 and read back as
    // 48000, while 22050 is read back as 22000.
    copy[count] = (sampleRate / 100).toShort()
    if (!queue.offer(copy)) {
      // Falling behind drops audio rather than growing the backlog.
      queue.poll()
      queue.offer(copy)
      droppedChunks++
    }
  }

  private fun readLoop() {
    var fed = FloatArray(0)
    var rate = 0
    while (running.get()) {
      val chunk = try {
        // The timeout lets the loop see running turn false within 200 ms.
        queue.poll(200, TimeUnit.MILLISECONDS)
      } catch (_: InterruptedException) {
        return
      } ?: continue
      val samples = chunk.size - 1
      // Undoes the division by 100 done in feedSamples.
      val sampleRate = chunk[samples] * 100

      // (Re)build the decoder when the rate changes or after a fault.
      if (sampleRate != rate || overReader == null) {
        overReader?.reset()
        // overCount keeps the over numbering going across rebuilt decoders.
        overReader = MorseDecoder(
          sampleRate = sampleRate,
          minPitchHz = minHz,
          maxPitchHz = maxHz,
          overNumber = overCount,
          report = ::heard,
        )
        rate = sampleRate
      }
      // The buffer only grows and is reused across chunks.
      if (fed.size < samples) fed = FloatArray(samples)
      // pcm16 → float
      for (i in 0 until samples) fed[i] = chunk[i] / 32768f
      try {
        overReader?.feed(fed, 0, samples)
        if (overReader?.isToneActive == true) lastHeardMillis = System.currentTimeMillis()
        // Empty text leaves the last decoded text in place.
        overReader?.text?.takeIf { it.isNotEmpty() }?.let { text = it }
      } catch (e: RuntimeException) {
        // A decoder fault drops the decoder; the next chunk builds a new one.
        Log.e("AprsCw", "CW reader failed", e)
        overReader = null
      }
    }
  }
}
