package app.aprs.audio

// Captured audio is passed on to the SSTV receiver and the speaker.
internal class AudioBufferListener(private val module: AprsAudioModule) : AudioModem.AudioSink {
    /**
     * Both get the same buffer slice; the receiver is fed first.
     */
    override fun consume(buffer: ShortArray, offset: Int, count: Int) {
        module.sstvReceiver.feed(buffer, offset, count)
        module.sstvSpeaker.monitor(buffer, offset, count)
    }
}
