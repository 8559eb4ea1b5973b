package app.aprs.audio

import android.media.MediaRecorder
import expo.modules.aprsaudiomodem.CwStartOptions

/**
 * Attaches the CW listener to the shared capture session and returns the capture state.
 */
internal suspend fun AprsAudioModule.cwStartCoroutine(options: CwStartOptions): String {
  cwProcessor.start(options.minHz, options.maxHz)

  // A negative inputSource selects voice recognition as the microphone source.
  val source = if (options.inputSource >= 0) options.inputSource else MediaRecorder.AudioSource.VOICE_RECOGNITION
  val request = AudioCapture.Want(48000, source, options.inputDeviceType)

  // A non-null result is the reason the sink could not be added.
  inputRouter.addSink("cw", CwAudioListener(this), request, audioModem)?.let {
    // Same reset as cwStopCoroutine, so a failed start leaves the processor as after a stop.
    cwProcessor.stop()

    throw CwListenException(it)
  }
  return inputRouter.state
}
