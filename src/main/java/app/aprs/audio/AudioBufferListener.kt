package app.aprs.audio

// Captured audio is passed on to the SSTV receiver and the speaker.
internal class AudioBufferListener(private val module: AprsAudioModule) : AudioCapture.AudioSink {
    /**
     * Both get the same buffer slice; the receiver is fed first.
     */
    override fun consume(buffer: ShortArray, count: Int, sampleRate: Int) {
        module.sstvReceiver.feedAudio(buffer, count, sampleRate)
        module.sstvSpeaker.writeAudio(buffer, count, sampleRate)
    }
}
