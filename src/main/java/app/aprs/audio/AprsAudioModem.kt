package app.aprs.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import app.framing.Modem
import app.framing.RadioMode
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.random.Random
import sstv.Segment

/**
 * The APRS modem over the phone's audio, or a radio interface's.
 *
 * Receive: captures at the given rate, source and preferred input device, feeds [Modem] and hands
 * each decoded frame to [onData] as a KISS frame; the same samples go to the audio listener, so
 * the SSTV and CW readers can share the input while the modem holds it.
 *
 * Transmit: KISS frames through [Modem.encode], and the CW and SSTV senders' sounds, one at a
 * time, with PTT (a USB-serial control line or a CM108 GPIO pin) keyed around the audio.
 *
 * [onClose] is told why when the modem stops by itself (the input failed, the PTT card was
 * unplugged); [stop] stops it without telling.
 */
class AprsAudioModem(
  private val reactContext: () -> Context?,
  private val onData: (ByteArray) -> Unit,
  private val onClose: (String) -> Unit,
) {
  private val running = AtomicBoolean(false)
  @Volatile private var modem: Modem? = null
  @Volatile private var recorder: AudioRecord? = null
  @Volatile private var captureThread: Thread? = null
  @Volatile private var ptt: PttKeyer? = null
  @Volatile private var audioListener: ((ShortArray, Int) -> Unit)? = null
  @Volatile private var onCaptureChanged: (Boolean) -> Unit = {}

  /** Held for each burst or sound, so two transmissions never overlap. */
  private val transmitLock = Any()

  /** Rate of the running modem, or of the last one. */
  @Volatile var sampleRate = 48000
    private set
  private var inputSource = MediaRecorder.AudioSource.VOICE_RECOGNITION
  private var inputDeviceType = 0
  private var outputStream = AudioManager.STREAM_MUSIC
  private var outputDeviceType = 0
  @Volatile private var pttKind = "none"
  @Volatile private var outputRoute = 0
  @Volatile private var bursts = 0

  val isRunning: Boolean get() = running.get()

  /**
   * Starts the modem, stopping any running one first. Returns without running, the reason in the
   * log, when the PTT or the input cannot be opened. With both PTT settings, CM108 keys.
   */
  internal fun start(
    sampleRate: Int,
    inputSource: Int,
    outputStream: Int,
    inputDeviceType: Int,
    outputDeviceType: Int,
    ptt: PttSettings?,
    maximumEffort: Boolean,
    mode: RadioMode,
    fx25CheckBytes: Int,
    cm108: Cm108PttSettings?,
  ) {
    stop()
    val context = reactContext() ?: return
    this.sampleRate = sampleRate
    this.inputSource = inputSource
    this.outputStream = outputStream
    this.inputDeviceType = inputDeviceType
    this.outputDeviceType = outputDeviceType
    // With maximum effort every demodulator the mode has runs; otherwise the light set.
    val modem = Modem(sampleRate, Modem.selectConfigs(mode, maximumEffort), mode = mode) { onData(it) }
    modem.fecCheckBytes = fx25CheckBytes
    // The PTT is opened before any audio, so nothing is sent with no way to key the radio.
    val keyer = try {
      when {
        cm108 != null -> Cm108Ptt.openPtt(context, cm108) { closeWithReason(it) }
        ptt != null -> PttPortOpener.openPtt(context, ptt.vendorId, ptt.productId, ptt.useRts)
        else -> null
      }
    } catch (e: IllegalStateException) {
      AprsLog.log('W', TAG, "could not start: ${e.message}")
      return
    }
    this.ptt = keyer
    pttKind = if (cm108 != null) "cm108" else if (ptt != null) "serial" else "none"
    this.modem = modem
    running.set(true)
    openCapture(modem)?.let { error ->
      AprsLog.log('W', TAG, "could not start: $error")
      running.set(false)
      this.modem = null
      closePtt()
      return
    }
    AprsLog.log(
      'I', TAG,
      "modem started: $mode at $sampleRate Hz, source $inputSource, input " +
        "${AprsLog.describeDeviceType(inputDeviceType)}, output ${AprsLog.describeDeviceType(outputDeviceType)}, " +
        "PTT $pttKind, FX.25 check bytes $fx25CheckBytes${if (maximumEffort) ", maximum effort" else ""}",
    )
  }

  /** Stops capture and PTT; a no-op when not running. */
  fun stop() {
    if (!running.getAndSet(false)) return
    stopCapture()
    closePtt()
    modem = null
    AprsLog.log('I', TAG, "modem stopped")
  }

  private fun closeWithReason(reason: String) {
    if (!isRunning) return
    AprsLog.log('W', TAG, "modem closed: $reason")
    stop()
    onClose(reason)
  }

  private fun closePtt() {
    ptt?.close()
    ptt = null
    pttKind = "none"
  }

  /** Opens the input and starts its thread; returns the error, or null. */
  private fun openCapture(modem: Modem): String? {
    val minBuffer = AudioRecord.getMinBufferSize(
      sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
    )
    if (minBuffer <= 0) return "this device cannot capture at $sampleRate Hz"
    val record = try {
      AudioRecord(
        inputSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer * 4,
      )
    } catch (e: IllegalArgumentException) {
      return e.message ?: "could not open the audio input"
    }
    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      return "the audio input could not be opened: another app may be holding it"
    }
    findDevice(AudioManager.GET_DEVICES_INPUTS, inputDeviceType)?.let { record.setPreferredDevice(it) }
    record.startRecording()
    recorder = record
    val buffer = ShortArray(AudioCapture.computeFrameSize(sampleRate, minBuffer * 2))
    captureThread = thread(isDaemon = true, name = "aprs-modem-capture") {
      // A stop clears recorder, which ends the loop.
      while (recorder === record) {
        val read = record.read(buffer, 0, buffer.size)
        if (read < 0) {
          if (recorder === record) closeWithReason("audio capture failed (code $read)")
          break
        }
        if (read == 0) continue
        modem.feedSamples(buffer, read)
        audioListener?.invoke(buffer, read)
      }
    }
    onCaptureChanged(true)
    return null
  }

  private fun stopCapture() {
    val record = recorder ?: return
    recorder = null
    // On a read failure this runs on the capture thread itself, which must not wait for itself.
    captureThread?.takeIf { it !== Thread.currentThread() }?.join(1000)
    captureThread = null
    try {
      record.stop()
    } catch (e: IllegalStateException) {
      AprsLog.log('W', TAG, "could not stop capture: ${e.message}")
    }
    record.release()
    onCaptureChanged(false)
  }

  /**
   * Moves the running modem's capture to the input device of [inputDeviceType] (0: Android's
   * choice) and names the device asked for.
   */
  fun startCapture(inputDeviceType: Int): String {
    val modem = modem ?: throw IllegalStateException("the audio modem is not running")
    stopCapture()
    this.inputDeviceType = inputDeviceType
    openCapture(modem)?.let { error ->
      closeWithReason(error)
      throw IllegalStateException(error)
    }
    return findDevice(AudioManager.GET_DEVICES_INPUTS, inputDeviceType)?.let { AprsLog.describe(it) }
      ?: AprsLog.describeDeviceType(0)
  }

  fun isCapturing(): Boolean = recorder != null

  fun setOnCaptureChanged(listener: (Boolean) -> Unit) {
    onCaptureChanged = listener
  }

  /** Gets each captured block (samples, count) as well as the modem; null removes it. */
  fun setAudioListener(listener: ((ShortArray, Int) -> Unit)?) {
    audioListener = listener
  }

  /**
   * Sends the data frames in the KISS [bytes] (its parameter frames set TXDELAY, P, SlotTime and
   * TXtail) at [sampleRate], once the channel is free: p-persistent, a slot time at a time.
   * Bytes with no data frame send nothing.
   *
   * @throws IllegalStateException when the modem is not running or stops, or the audio or the PTT
   * fails
   */
  fun transmit(bytes: ByteArray, sampleRate: Int) {
    val modem = modem ?: throw IllegalStateException("the audio modem is not running")
    synchronized(transmitLock) {
      // The encoder keeps KISS and HDLC state, so one write encodes at a time.
      val pcm = modem.encode(bytes) ?: return
      // Each slot sends with probability (P + 1) / 256 once no one else is heard.
      while (modem.isBusy || Random.nextInt(256) > modem.persistence) {
        if (this.modem !== modem) throw IllegalStateException("the audio modem stopped")
        Thread.sleep(modem.slotTime * 10L)
      }
      play(PcmSegment(pcm), sampleRate, AtomicBoolean(false), pcm.size * 1000L / sampleRate + 1000, null)
    }
  }

  /**
   * Plays [sound] on the modem's output with PTT keyed for at most [limitMs]; true when played to
   * the end, false when [stop] ended it.
   */
  fun sendSound(sound: Segment, stop: AtomicBoolean, limitMs: Long, copy: SpeakerCopy? = null): Boolean {
    if (!isRunning) throw IllegalStateException("the audio modem is not running")
    synchronized(transmitLock) {
      return play(sound, sampleRate, stop, limitMs, copy)
    }
  }

  private fun play(sound: Segment, rate: Int, stop: AtomicBoolean, limitMs: Long, copy: SpeakerCopy?): Boolean {
    val track = openTrack(rate)
    try {
      val keyer = ptt
      keyer?.setKeyed(true, limitMs)
      try {
        val played = SoundPlayer.playLoop(track, sound, rate, stop, copy) { outputRoute = it.type }
        bursts++
        return played
      } finally {
        keyer?.setKeyed(false, 0)
      }
    } finally {
      track.release()
    }
  }

  private fun openTrack(rate: Int): AudioTrack {
    val floor = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    if (floor <= 0) throw IllegalStateException("this device cannot play at $rate Hz")
    val track = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(outputStream).build())
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(rate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
      )
      .setBufferSizeInBytes(maxOf(floor * 2, rate / 4 * 2))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
    if (track.state != AudioTrack.STATE_INITIALIZED) {
      track.release()
      throw IllegalStateException("the audio output could not be opened")
    }
    findDevice(AudioManager.GET_DEVICES_OUTPUTS, outputDeviceType)?.let { track.setPreferredDevice(it) }
    return track
  }

  /** The device of [type] among [flags]' devices; none for type 0 or less. */
  private fun findDevice(flags: Int, type: Int): AudioDeviceInfo? {
    if (type <= 0) return null
    val audio = reactContext()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
    return audio.getDevices(flags).firstOrNull { it.type == type }
  }

  // Stats, from the running modem's counters; zero when it is not running.

  fun signalLevel(): Float = modem?.peakLevel ?: 0f
  fun framesDecoded(): Int = modem?.frameCount ?: 0

  /** Carrier heard that decoded to no frame. */
  fun fcsErrors(): Int = modem?.carrierEvents ?: 0

  /** Frames that decoded only after their bad bits were repaired. */
  fun framesRepaired(): Int = modem?.crcFailures ?: 0
  fun modemMode(): RadioMode? = modem?.mode

  /** Tone offset the last frame was heard at. */
  fun lastOffsetHz(): Double? = modem?.lastToneOffsetHz
  fun framesFx25Corrected(): Int = modem?.fecCorrectedFrames ?: 0
  fun framesFx25(): Int = modem?.fecFrames ?: 0
  fun fx25CheckBytes(): Int = modem?.fecCheckBytes ?: 0

  /** "none", "serial" or "cm108". */
  fun pttKind(): String = pttKind

  /** True when the input source is one Android runs without gain control or noise suppression. */
  fun inputProcessingOff(): Boolean = recorder != null &&
    (inputSource == MediaRecorder.AudioSource.VOICE_RECOGNITION || inputSource == MediaRecorder.AudioSource.UNPROCESSED)
  fun isChannelBusy(): Boolean = modem?.isBusy ?: false

  /** Device types the input and the last sound are routed to; 0 when unknown. */
  fun inputRoute(): Int = recorder?.routedDevice?.type ?: 0
  fun outputRoute(): Int = outputRoute
  fun burstsSent(): Int = bursts

  /** KISS audio as a sound for [SoundPlayer.playLoop]. */
  private class PcmSegment(private val pcm: ShortArray) : Segment {
    private var position = 0

    override fun read(buffer: FloatArray, offset: Int, length: Int): Int {
      if (position >= pcm.size) return -1
      val count = minOf(length, pcm.size - position)
      for (i in 0 until count) buffer[offset + i] = pcm[position + i] / 32768f
      position += count
      return count
    }
  }

  companion object {
    private const val TAG = "AprsAudioModem"

    /** The phone's audio inputs, then its outputs, as JS gets them. */
    fun listDevices(context: Context): List<Map<String, Any?>> {
      val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
      fun entry(device: AudioDeviceInfo, input: Boolean) =
        mapOf("id" to device.id, "type" to device.type, "name" to AprsLog.describe(device), "input" to input)
      return audio.getDevices(AudioManager.GET_DEVICES_INPUTS).map { entry(it, true) } +
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { entry(it, false) }
    }
  }
}
