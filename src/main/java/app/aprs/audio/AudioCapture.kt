package app.aprs.audio

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Microphone capture feeding the live decoder.
 *
 * The input effects Android offers on the session (gain control, noise
 * suppression, echo cancelling) are turned off where possible, and released
 * where they cannot be turned off.
 *
 * This one capture FANS OUT: several named sinks share it. The stream
 * starts with the first sink and stops with the last.
 */
class AudioCapture(
  private val contextProvider: () -> android.content.Context?,
  private val onFailed: (message: String) -> Unit,
) {
  @Volatile
  private var recorder: AudioRecord? = null
  @Volatile
  private var captureThread: Thread? = null
  @Volatile
  private var effects: List<AudioEffect> = emptyList()

  /** A named consumer of the captured samples. */
  interface AudioSink {
    fun consume(samples: ShortArray, count: Int, sampleRate: Int)
  }

  /** What a sink needs from the input stream. */
  data class Want(val sampleRate: Int, val source: Int, val deviceType: Int)

  private val sinks = ConcurrentHashMap<String, AudioSink>()
  private val wants = ConcurrentHashMap<String, Want>()
  private val running = AtomicBoolean(false)

  /** "microphone" | "audio-channel". Empty when no pass is active. */
  @Volatile
  var state: String = ""
    private set

  val sinkNames: Set<String> get() = sinks.keys

  /**
   * Type of the device the captured stream is currently routed to, or 0 when
   * there is no capture or no routed device.
   */
  fun routedDeviceType(): Int = recorder?.routedDevice?.type ?: 0

  /**
   * Feed the sinks from the modem's own samples instead of a microphone.
   */
  private fun startChannelCapture(engine: AprsAudioModem) {
    // Releases any microphone recorder first, so the modem listener becomes the only source
    // feeding the sinks.
    stopCapture()
    state = "audio-channel"
    // Read once here, and every block from this listener is dispatched with this rate.
    val rate = engine.sampleRate
    engine.setAudioListener { samples, count ->
      dispatchSamples(samples, count, rate)
    }
  }

  /**
   * Drop the modem listener and, while the audio channel still has sinks, hand
   * the capture back to the microphone for the first remaining request.
   * Returns the error when the microphone cannot be opened, null otherwise.
   */
  fun releaseChannel(engine: AprsAudioModem): String? {
    // Detached first, so no modem samples reach the sinks while the microphone opens.
    engine.setAudioListener(null)
    if (sinks.isEmpty() || state != "audio-channel") return null
    // ConcurrentHashMap keeps no insertion order, so "first" is whichever request iteration
    // yields.
    val req = wants.values.firstOrNull() ?: return null
    val err = startCapture(req) ?: return null
    // The microphone could not be opened: every sink is dropped.
    sinks.clear()
    wants.clear()
    state = ""
    return err
  }

  fun resumeChannel(engine: AprsAudioModem) {
    if (sinks.isNotEmpty()) startChannelCapture(engine)
  }

  /**
   * Register a sink. Starts the shared capture with the first sink; while a
   * capture is already running, later requests join it as it is.
   */
  fun addSink(
    name: String,
    sink: AudioSink,
    want: Want,
    engine: AprsAudioModem,
  ): String? {
    // Registered before any capture starts, so the first dispatched block already reaches this
    // sink.
    sinks[name] = sink
    wants[name] = want
    // While the modem runs, samples come from it and any microphone capture is stopped.
    if (engine.isRunning) {
      startChannelCapture(engine)
      return null
    }
    // A running capture is joined as it is, and this want's rate, source and device are not
    // applied.
    if (running.get()) return null
    val error = startCapture(want)
    // Only this sink is rolled back; sinks registered earlier stay.
    if (error != null) {
      sinks.remove(name)
      wants.remove(name)
      if (sinks.isEmpty()) state = ""
      return error
    }
    return null
  }

  fun removeSink(name: String, engine: AprsAudioModem) {
    sinks.remove(name)
    wants.remove(name)
    if (sinks.isNotEmpty()) return
    // Only the audio channel installs a listener.
    if (state == "audio-channel") engine.setAudioListener(null)
    stopCapture()
    state = ""
  }

  private fun startCapture(request: Want): String? {
    stopCapture()

    val sampleRate = request.sampleRate
    val minBuffer = AudioRecord.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    // getMinBufferSize returns a negative error code when the rate or format is unsupported.
    if (minBuffer <= 0) return "this device cannot capture at $sampleRate Hz"
    // Four times the minimum buffer.
    val bufferBytes = minBuffer * 4

    val instance = try {
      AudioRecord(
        request.source,
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferBytes,
      )
    } catch (e: IllegalArgumentException) {
      return e.message ?: "could not open the microphone"
    }
    // The constructor can return without throwing yet leave the recorder uninitialized, and it
    // must still be released.
    if (instance.state != AudioRecord.STATE_INITIALIZED) {
      instance.release()
      return "the microphone could not be opened: another app may be holding it"
    }

    // Steer the capture stream to the requested input device, if one is attached.
    findDeviceByType(request.deviceType)?.let { instance.setPreferredDevice(it) }

    effects = attachEffects(instance)
    recorder = instance
    state = STATE_MIC
    // Set before the thread starts, otherwise the loop would see false and exit at once.
    running.set(true)
    instance.startRecording()
    captureThread = thread(isDaemon = true, name = "aprs-listen-capture") {
      runCaptureLoop(bufferBytes, sampleRate, this, instance)
    }
    return null
  }

  private fun stopCapture() {
    // This also tells the loop to exit, and getAndSet lets only the first of concurrent calls tear
    // down.
    if (!running.getAndSet(false)) return
    val thread = captureThread
    // On a read failure this runs on the capture thread, and joining itself would only wait out
    // the timeout.
    if (thread != null && thread != Thread.currentThread()) thread.join(1000)
    captureThread = null

    effects.forEach {
      try {
        it.release()
      } catch (e: RuntimeException) {
        Log.w(TAG, "could not release an input effect: ${e.message}")
      }
    }
    effects = emptyList()

    recorder?.let {
      try {
        if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
      } catch (e: IllegalStateException) {
        Log.w(TAG, "could not stop capture: ${e.message}")
      }
      it.release()
    }
    recorder = null
  }

  private fun dispatchSamples(samples: ShortArray, count: Int, sampleRate: Int) {
    // The microphone buffer is reused by the next read, so a sink must copy whatever it keeps.
    sinks.values.forEach { it.consume(samples, count, sampleRate) }
  }

  private fun attachEffects(record: AudioRecord): List<AudioEffect> {
    val session = record.audioSessionId
    return buildList {
      addEffect(AutomaticGainControl.isAvailable()) { AutomaticGainControl.create(session) }
      addEffect(NoiseSuppressor.isAvailable()) { NoiseSuppressor.create(session) }
      addEffect(AcousticEchoCanceler.isAvailable()) { AcousticEchoCanceler.create(session) }
    }
  }

  private inline fun MutableList<AudioEffect>.addEffect(
    available: Boolean,
    create: () -> AudioEffect?,
  ) {
    if (!available) return
    // When create() throws or returns null, the effect is skipped.
    val effect = try {
      create()
    } catch (_: RuntimeException) {
      null
    } ?: return

    val disabled = try {
      // Keep the effect only if it really turned off; otherwise release it.
      effect.setEnabled(false) == AudioEffect.SUCCESS && !effect.enabled
    } catch (_: IllegalStateException) {
      false
    }
    if (disabled) {
      add(effect)
    } else {
      effect.release()
    }
  }

  /** Find an input device of [type] among the AudioManager inputs, or null. */
  private fun findDeviceByType(type: Int): AudioDeviceInfo? {
    // Zero or negative means no preferred device.
    if (type <= 0) return null
    val audioManager = contextProvider()
      ?.getSystemService(android.content.Context.AUDIO_SERVICE) as? android.media.AudioManager
      ?: return null
    return audioManager.getDevices(android.media.AudioManager.GET_DEVICES_INPUTS)
      .firstOrNull { it.type == type }
  }

  companion object {
    private const val TAG = "AprsListen"

    const val STATE_MIC = "microphone"

    /**
     * Frame size in samples for one read: 20 ms, capped by the buffer.
     */
    fun computeFrameSize(sampleRate: Int, bufferSamples: Int): Int {
      // 8000 Hz gives 160 samples and 48000 Hz gives 960. The floor of 1 covers rates under 50 Hz.
      val frame = sampleRate * 20 / 1000 // 20 ms
      return frame.coerceIn(1, bufferSamples)
    }

    private fun runCaptureLoop(
      bufferBytes: Int,
      sampleRate: Int,
      capture: AudioCapture,
      record: AudioRecord,
    ) {
      // Two bytes per 16-bit sample. For example, a 3840-byte minimum gives 15360 bytes, or 7680
      // samples.
      val buffer = ShortArray(bufferBytes / 2)
      val frameSize = computeFrameSize(sampleRate, buffer.size)
      var failure: String? = null
      while (capture.running.get()) {
        val read = record.read(buffer, 0, frameSize)
        when {
          read > 0 -> capture.dispatchSamples(buffer, read, sampleRate)
          read < 0 -> {
            failure = "audio capture failed (code $read)"
            break
          }
        }
      }
      // A failed read after running was cleared belongs to a stop in progress, so it is not
      // reported.
      if (failure != null && capture.running.get()) {
        Log.w(TAG, failure)
        // Sinks are cleared first so nothing more is dispatched, and onFailed runs last, after
        // state is cleared.
        capture.sinks.clear()
        capture.wants.clear()
        capture.stopCapture()
        capture.state = ""
        capture.onFailed(failure)
      }
    }
  }
}
