package app.aprs.audio

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import morse.MorseToneGenerator
import sstv.SegmentSequence
import sstv.SilenceSegment

/**
 * Renders and transmits one message of CW, through the audio channel when it is
 * running and through the phone's speaker otherwise.
 *
 * At most one message is on the air at a time.  A send ends in exactly one
 * `onResult`, however it ends.
 */
internal class CwSender(private val events: CwEvents) {

  /** What to send. */
  internal class CwRequest(
    val text: String,
    val wpm: Double,
    val pitchHz: Double,
    val gapWpm: Double,
    val isFinal: Boolean,
    val holdFraction: Double,
  )

  interface CwEvents {
    /** Characters keyed so far, out of the message length. */
    fun onProgress(payload: Map<String, Any?>)
    fun onResult(payload: Map<String, Any?>)
  }

  @Volatile private var thread: Thread? = null
  private val cancelled = AtomicBoolean(false)

  val isSending: Boolean
    get() = thread?.isAlive == true

  /** Seconds before the message starts. */
  private val leadSeconds = 0.3

  private fun buildMessage(request: CwRequest, sampleRate: Double): MorseToneGenerator =
    MorseToneGenerator(
      text = request.text,
      wpm = request.wpm,
      spacingWpm = request.gapWpm,
      sampleRate = sampleRate,
      offToneEnabled = request.isFinal,
      frequency = request.pitchHz,
      holdShare = request.holdFraction,
    )

  /** How long [request] takes on the air, in seconds. */
  fun estimateDuration(request: CwRequest): Double =
    leadSeconds + buildMessage(request, 48000.0).totalDuration + 0.2

  /** Start keying [request] on [engine].  Reports one result when it ends. */
  fun send(
    request: CwRequest,
    engine: AprsAudioModem,
    onStart: () -> Unit,
    onEnd: () -> Unit,
  ) {
    // A second call while a message is on the air throws on the caller's thread.
    if (isSending) throw IllegalStateException("already sending")
    // Validate up front, on the caller's thread, so a request we can never send
    // is refused before anything goes on the air.
    buildMessage(request, 48000.0)
    // Cleared before the worker starts, so a cancel meant for an earlier message does not stop
    // this one.
    cancelled.set(false)

    thread = thread(isDaemon = true, name = "aprs-cw-send") {
      val viaChannel = engine.isRunning
      // The speaker path always plays at 48 kHz, so the message is rendered at the rate it is
      // played.
      val sampleRate = if (viaChannel) engine.sampleRate.toDouble() else 48000.0
      val message = buildMessage(request, sampleRate)
      // The order fixes the timing: 0.3 s lead, the message, then 0.2 s tail, the same sum used by
      // estimateDuration.
      val sequence = SegmentSequence(listOf(
        SilenceSegment(leadSeconds, sampleRate),
        message,
        SilenceSegment(0.2, sampleRate),
      ))

      val progress = thread(isDaemon = true, name = "aprs-cw-send-progress") {
        try {
          while (true) {
            events.onProgress(mapOf(
              "position" to message.currentCharIndex,
              "length" to request.text.length,
            ))
            // Reports every 200 ms until the send ends and interrupts this thread.
            Thread.sleep(200)
          }
        } catch (_: InterruptedException) {
          // just stop reporting
        }
      }

      onStart()
      // Stays "failed" when a RuntimeException ends the send, with its message as the reason.
      var result = "failed"
      var errorMessage = ""
      try {
        // Time limit: the same air time as estimateDuration plus 30 s, in ms; a 10 s message gives
        // 40500.
        val limit = ((message.totalDuration + leadSeconds + 0.2 + 30.0) * 1000).toLong()
        val completed = if (viaChannel) {
          engine.sendSound(sequence, cancelled, limit)
        } else {
          // The phone's own speaker, with no cable.
          SoundPlayer.playSound(sequence, 48000, cancelled)
        }
        result = if (completed) "sent" else "stopped"
      } catch (cause: RuntimeException) {
        Log.e("AprsCw", "sending failed", cause)
        result = "failed"
        errorMessage = cause.message ?: "could not send"
      } finally {
        // Reporting stops and onEnd runs before onResult, on every path through the try.
        progress.interrupt()
        onEnd()
      }
      events.onResult(mapOf(
        "result" to result,
        "reason" to errorMessage,
        "via" to if (viaChannel) "audio-channel" else "phone",
        "position" to message.currentCharIndex,
        "length" to request.text.length,
      ))
    }
  }

  /** Stop keying; the result arrives through [CwEvents.onResult] like any other end. */
  fun cancel() {
    cancelled.set(true)
  }
}
