package app.aprs.audio

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import sstv.Segment
import java.util.concurrent.atomic.AtomicBoolean

abstract class SoundPlayer {

    companion object {

        /**
         * Play [sound] once, blocking, at [sampleRate], feeding [speakerCopy] when one is given.
         *
         * @return true if played to the end, false if stopped early
         * @throws IllegalStateException if the phone cannot play at [sampleRate] or its audio output cannot be opened
         */
        fun playSound(sound: Segment, sampleRate: Int, stop: AtomicBoolean, speakerCopy: SpeakerCopy? = null): Boolean {
            // A zero or negative result is an error code, meaning this rate or format is
            // unsupported.
            val floor = AudioTrack.getMinBufferSize(
                sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            if (floor <= 0) {
                throw IllegalStateException("this phone cannot play at $sampleRate Hz")
            }
            // Buffer is the larger of twice the minimum or sampleRate/2 bytes; at 48000 Hz that is
            // at least 24000 bytes, 0.25 s of 16-bit mono.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(maxOf(floor * 2, sampleRate / 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            try {
                // The builder can return a track that failed to initialise; release in finally
                // runs either way.
                if (track.state != AudioTrack.STATE_INITIALIZED) {
                    throw IllegalStateException("the phone's audio output could not be opened")
                }
                return playLoop(track, sound, sampleRate, stop, speakerCopy)
            } finally {
                track.release()
            }
        }

        /**
         * Drive [track] through [sound], starting and stopping the copy around it.
         *
         * [onRouted], when given, is told the routed device once, as soon as it is known.
         */
        fun playLoop(
            track: AudioTrack,
            sound: Segment,
            sampleRate: Int,
            stop: AtomicBoolean,
            speakerCopy: SpeakerCopy? = null,
            onRouted: ((AudioDeviceInfo) -> Unit)? = null,
        ): Boolean {
            // Both buffers are the same size, so any n the read returns fits pcm.
            val block = kotlin.FloatArray(4096)
            val pcm = ShortArray(4096)
            var copyAlive = false
            if (speakerCopy != null) {
                speakerCopy.stateProvider = { routeName(track) }
                speakerCopy.start()
                // If the copy does not start, copyAlive stays false and no audio is sent to it.
                copyAlive = speakerCopy.startSendCopy(sampleRate, track)
            }
            track.play()
            try {
                var written = 0L
                // With no callback, routed starts true and the route is never looked up.
                var routed = onRouted == null
                while (true) {
                    if (stop.get()) return false
                    val n = sound.read(block, 0, block.size)
                    // Only a negative count ends the sound; zero simply reads again.
                    if (n < 0) break
                    for (i in 0 until n) {
                        // Clamping stops overdriven samples wrapping round in the Short cast; 0.5
                        // becomes 16383.
                        pcm[i] = (block[i].coerceIn(-1.0F, 1.0F) * 32767.0F).toInt().toShort()
                    }
                    var off = 0
                    // Stream-mode writes can be partial, so this repeats until the block is queued
                    // or a stop is seen.
                    while (off < n && !stop.get()) {
                        val w = track.write(pcm, off, n - off)
                        if (w < 0) {
                            throw IllegalStateException("audio playback failed (code $w)")
                        }
                        off += w
                    }
                    // Counts frames actually queued, which is less than n when stopped mid-block.
                    written += off
                    if (copyAlive) {
                        speakerCopy!!.writeAudio(pcm, off, sampleRate)
                    }
                    // Report the routed device once it is known.
                    if (!routed) {
                        // routedDevice can be null until output starts, so this retries after each
                        // block until it is non-null.
                        routed = track.routedDevice?.also { onRouted?.invoke(it) }?.let { true } == true
                    }
                }
                // Wait for the playback head to reach the last written frame, up to two seconds past the expected time.
                val deadline = SystemClock.elapsedRealtime() + written * 1000 / sampleRate + 2000
                // The head position is an unsigned 32-bit frame count; the mask keeps it from
                // reading negative past 2^31. Deadline example: 96000 frames at 48000 Hz allow
                // 2000 + 2000 ms.
                while (track.playbackHeadPosition.toLong() and 0xFFFFFFFFL < written && !stop.get()) {
                    if (SystemClock.elapsedRealtime() > deadline) {
                        // A stalled head ends the wait, but the sound still counts as played.
                        Log.w("AprsSstv", "playback head stalled")
                        break
                    }
                    Thread.sleep(10)
                }
                if (stop.get()) return false
                Thread.sleep(30)
                return true
            } catch (e: InterruptedException) {
                // Restores the interrupt flag for the caller, then reports an early stop.
                Thread.currentThread().interrupt()
                return false
            } finally {
                // Runs on every exit, so the copy never outlives playback.
                speakerCopy?.stop()
                // When stopped early, pause and flush first so queued audio is dropped.
                try {
                    if (stop.get()) {
                        track.pause()
                        track.flush()
                    }
                    // stop and flush throw IllegalStateException on a track in a bad state; that
                    // is logged rather than hiding the result.
                    track.stop()
                    track.flush()
                } catch (e: IllegalStateException) {
                    Log.w("AprsSstv", "could not stop playback: ${e.message}")
                }
            }
        }

        /** Name of the track's routed device type, for the speaker copy. */
        private fun routeName(track: AudioTrack): String? = SpeakerCopy.stateForOutputType(track.routedDevice?.type ?: 0)

    }
}
