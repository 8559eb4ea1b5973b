package app.aprs.audio

/**
 * Passes captured microphone samples on to the CW processor.
 */
internal class CwAudioListener(private val module: AprsAudioModule) : AudioCapture.AudioSink {
  /**
   * Called per captured block; buffer, count and rate pass through unchanged.
   */
  override fun consume(buffer: ShortArray, count: Int, sampleRate: Int) {
    module.cwProcessor.feedSamples(buffer, count, sampleRate)
  }
}
