package app.aprs.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * A copy of the sound on the phone's own loudspeaker. It FAILS SAFE: the copy is stopped rather
 * than left on a route other than the loudspeaker.
 */
class SpeakerCopy(
    private val context: () -> Context?,
    private val tuning: Tuning,
    private val changed: (String, Int) -> Unit,
) {
    /**
     * How this copy is tuned. [performanceMode] asks Android for the low-latency path, [bufferMs]
     * sizes the track's buffer, and [paced] keeps the queue short and checks the state provider
     * only now and then.
     */
    class Tuning(
        val performanceMode: Boolean,
        val bufferMs: Int,
        val paced: Boolean,
    )

    fun writeAudio(buffer: ShortArray, count: Int, sampleRate: Int) {
        // Cheap checks before taking the lock.
        if (!enabled || !started || suspended || paused || count <= 0) return
        /**
         * The flags are checked again under the lock because another thread may change them after
         * the first check.
         */
        synchronized(this) {
            if (!enabled || !started || suspended || paused) return
            // Failure states latch. Only start, stop or an enable change sets a state that lets
            // writing resume.
            if (state in FAILURE_STATES) return

            val now = SystemClock.elapsedRealtime()
            // Paced listening asks the provider at most every 500 ms; otherwise on every block.
            if (!tuning.paced || now - lastCheckTime >= 500L) {
                lastCheckTime = now
                val seen = stateProvider()
                if (tuning.paced) {
                    pendingState = seen
                    // The track is dropped before the state is named.
                    if (seen != null) {
                        closeSpeakerTrack()
                        setState(seen)
                        return
                    }
                } else if (seen != null && track != null) {
                    closeSpeakerTrack()
                    Log.w(
                        LOG_TAG,
                        "the picture being sent moved from device type $transmissionType" +
                            " onto the speaker: speaker copy stopped",
                    )
                    setState(STATE_MOVED, transmissionType)
                    return
                }
                // This backs up the routing listener: a playing track whose named route is not the
                // speaker is caught on the next check.
                track?.takeIf { playing }?.routedDevice?.type
                    ?.takeIf { !isSpeakerRoute(it) }
                    ?.let { redirectType = it }
            }
            // Nothing is written while a state is pending. It starts as "starting", and only
            // startSendCopy or a null answer from a paced check clears it.
            if (pendingState != null) return

            // Paced listening opens the track lazily and reopens it when the sample rate changes.
            // Otherwise the block is dropped unless startSendCopy already opened a track at this
            // rate.
            val openedNow = if (tuning.paced) {
                track?.takeIf { sampleRate == samples }
                    ?: openSpeakerTrack(sampleRate)
                    ?: return
            } else track?.takeIf { sampleRate == samples } ?: return

            if (redirectType != 0) {
                abortOnDevice(redirectType)
                return
            }

            if (!playing) {
                val routedType = openedNow.routedDevice?.type ?: 0
                when {
                    isSpeakerRoute(routedType) -> {
                        playing = true
                        // This sets the baseline, so underruns from the silent priming are not
                        // counted later.
                        speakerUnderruns = openedNow.underrunCount
                        setState("playing")
                    }
                    routedType != 0 -> {
                        abortOnDevice(routedType)
                        return
                    }
                    // If Android has named no route 2 s after the open, the copy is stopped rather
                    // than left on an unknown device.
                    now - startedAt > 2_000L -> {
                        abortOnDevice(0) // indeterminate: fail closed
                        return
                    }
                    // Route not known yet: silence is written until Android names it.
                    else -> Unit
                }
            }

            // A false result drops this block unwritten, so the queue on the speaker never grows
            // past the limit.
            if (tuning.paced && playing && !checkPlayback(openedNow, count, sampleRate)) return

            // The scratch buffer only grows and is reused across blocks.
            val scratch = scratchBuffer.takeIf { it.size >= count }
                ?: ShortArray(count).also { scratchBuffer = it }

            if (playing) {
                val gain = volume
                // Volume is clamped to 0..1, so a scaled sample always fits in a Short.
                if (gain >= 1f) {
                    for (i in 0 until count) scratch[i] = buffer[i]
                } else {
                    for (i in 0 until count) scratch[i] = (buffer[i] * gain).toInt().toShort()
                }
            } else {
                // The buffer is primed with silence while Android proves the route.
                scratch.fill(0, 0, count)
            }

            // The write does not block and may take fewer than count frames; only the frames taken
            // are counted.
            writeSamples(openedNow, scratch, count)
        }
    }

    @Volatile private var enabled = false
    @Volatile private var started = false
    private var track: AudioTrack? = null
    private var routingCallback: AudioRouting.OnRoutingChangedListener? = null
    private var samples = 0
    private var playing = false
    private var startedAt = 0L
    private var lastCheckTime = 0L
    private var failCount = 0

    /** A device type other than the loudspeaker that Android routed the copy to, or 0. */
    @Volatile private var redirectType = 0

    private var speakerUnderruns = 0

    /** Frames of silence kept queued ahead of the playback head. */
    private var headroomFrames = 0

    @Volatile
    var state: String = STATE_OFF
        private set

    /** Returns a state name when the copy must stop now, null otherwise. */
    @Volatile
    var stateProvider: () -> String? = { null }

    /** The provider's last answer in paced listening; the copy writes nothing while it is set. */
    private var pendingState: String? = STATE_STARTING

    // The send track whose preferred device was moved off the loudspeaker, and what it was before.
    private var transmissionTrack: AudioTrack? = null
    private var savedSendDevice: AudioDeviceInfo? = null
    private var transmissionType = 0
    private var speakerFrames = 0L

    @Volatile private var suspended = false
    @Volatile private var paused = false
    @Volatile private var volume = 1f

    private var scratchBuffer = ShortArray(0)

    @Synchronized
    fun stop() {
        // This is cleared first so writeAudio's unlocked check stops writing at once.
        started = false
        closeSpeakerTrack()
        restoreSendDevice()
        setState(STATE_OFF)
    }

    /**
     * Moves [transmission] off the loudspeaker and opens the copy there; waits up to 400 ms for
     * Android to put the copy on the loudspeaker.
     */
    fun startSendCopy(sampleRate: Int, transmission: AudioTrack): Boolean {
        synchronized(this) {
            if (!enabled || !started) return false
            val device = findSpeakerDevice(transmission)
            // With no known device, or with the send already on the speaker, no copy is made.
            if (device == null || isSpeakerRoute(device.type)) {
                setState(STATE_ON_SPEAKER)
                return false
            }
            transmissionTrack = transmission
            // The send track's earlier preference is saved so that stop can restore it.
            savedSendDevice = transmission.preferredDevice
            // This pins the send track to the device it was found on.
            transmission.setPreferredDevice(device)
            transmissionType = device.type
            // This clears the pending state so non-paced writeAudio may write to the new track.
            pendingState = null
            val opened = openSpeakerTrack(sampleRate) ?: return false
            Log.i(
                LOG_TAG,
                "speaker copy of a send: the sound goes to device type ${device.type}, copy buffer " +
                    "${opened.bufferCapacityInFrames} frames" +
                    if (Build.VERSION.SDK_INT >= 26) ", performance mode ${opened.performanceMode}" else "",
            )
        }
        val deadline = SystemClock.elapsedRealtime() + 400
        // The lock is released between 10 ms polls so writeAudio can run while the route is
        // awaited.
        while (SystemClock.elapsedRealtime() < deadline) {
            synchronized(this) {
                val opened = track ?: return false
                if (redirectType != 0) {
                    abortOnDevice(redirectType)
                    return false
                }
                val type = opened.routedDevice?.type ?: 0
                when {
                    isSpeakerRoute(type) -> {
                        playing = true
                        // As in writeAudio, underruns from the silent priming are not counted later.
                        speakerUnderruns = opened.underrunCount
                        // This restarts the check clock, so the first provider check comes one
                        // interval after play.
                        lastCheckTime = SystemClock.elapsedRealtime()
                        setState("playing")
                        return true
                    }
                    type != 0 -> {
                        abortOnDevice(type)
                        return false
                    }
                    else -> Unit
                }
            }
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
                // This restores the interrupt flag for the caller and gives up without a copy.
                Thread.currentThread().interrupt()
                return false
            }
        }
        synchronized(this) { abortOnDevice(0) } // indeterminate: fail closed
        return false
    }

    @Synchronized
    fun start() {
        started = true
        failCount = 0
        lastCheckTime = 0L
        pendingState = STATE_STARTING
        setState(if (enabled) STATE_STARTING else STATE_OFF)
    }

    fun setEnabledWithVolume(isEnabled: Boolean, newVolume: Double) {
        volume = newVolume.coerceIn(0.0, 1.0).toFloat()
        synchronized(this) {
            // Only a real change resets the failure count and closes the track; a repeated value
            // changes only the volume.
            if (isEnabled != enabled) {
                enabled = isEnabled
                failCount = 0
                closeSpeakerTrack()
                setState(if (isEnabled && started) STATE_STARTING else STATE_OFF)
            }
        }
    }

    fun setSuspended(isSuspended: Boolean) {
        suspended = isSuspended
        // Resuming does not reopen the track here. Paced writing reopens it lazily; otherwise a
        // new startSendCopy is needed.
        if (isSuspended) synchronized(this) { closeSpeakerTrack() }
    }

    /** Stops the copy while paused. */
    fun setPaused(isPaused: Boolean) {
        paused = isPaused
        if (isPaused) synchronized(this) { closeSpeakerTrack() }
    }

    private fun setState(newState: String, extra: Int = 0) {
        // Repeated states are not reported, and their extra value is dropped. Callers hold the
        // lock, so changed runs under it.
        if (newState == state) return
        state = newState
        Log.i(LOG_TAG, "speaker copy $newState${if (extra != 0) " (device type $extra)" else ""}")
        changed(newState, extra)
    }

    private fun openSpeakerTrack(sampleRate: Int): AudioTrack? {
        closeSpeakerTrack()

        // The copy goes only to the phone's own loudspeaker.
        val devices = (context()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
            ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val device = devices?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        device ?: run {
            setState(STATE_NO_SPEAKER)
            return null
        }

        // The track buffer is the larger of twice this minimum and bufferMs of 16-bit mono audio.
        // At 48000 Hz with 300 ms, that is 28800 bytes.
        val dataBytes = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (dataBytes <= 0) {
            setState(STATE_FAILED)
            return null
        }
        val track = try {
            val builder = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(
                    maxOf(dataBytes * 2, tuning.bufferMs * sampleRate / 1_000 * 2),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
            if (tuning.performanceMode && Build.VERSION.SDK_INT >= 26) {
                builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            }
            builder.build()
        } catch (e: RuntimeException) {
            Log.w(LOG_TAG, "could not open the speaker: ${e.message}")
            null
        }

        // Open failures and write failures share one count; five of them latch "failed" until
        // start or an enable change resets it.
        if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
            track?.release()
            if (++failCount >= 5) setState(STATE_FAILED)
            return null
        }

        track.setPreferredDevice(device)
        // This clears any redirect left from an earlier track before the new listener can report
        // one.
        redirectType = 0
        val routingListener = AudioRouting.OnRoutingChangedListener { routing -> onRoutingChanged(routing) }
        // Routing callbacks arrive on the main thread; redirectType is volatile for that reason.
        track.addOnRoutingChangedListener(routingListener, Handler(Looper.getMainLooper()))
        routingCallback = routingListener
        this.track = track
        samples = sampleRate
        playing = false
        speakerFrames = 0
        speakerUnderruns = 0
        startedAt = SystemClock.elapsedRealtime()
        // Start with 40 ms of silence queued.
        headroomFrames = sampleRate * 40 / 1_000
        writeSilence(track, headroomFrames)
        if (this.track == null) return null // the silence write failed and closed the track
        track.play()
        return track
    }

    /** The output device the send track plays on, as best Android tells it. */
    private fun findSpeakerDevice(track: AudioTrack): AudioDeviceInfo? {
        // Lookup order: the track's preference, then on API 33+ the device for its attributes
        // (type and address, then type alone), then its current route, then the fixed type list.
        track.preferredDevice?.let { return it }
        val audio = context()
            ?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (Build.VERSION.SDK_INT >= 33) {
            audio.getAudioDevicesForAttributes(track.audioAttributes)
                .firstOrNull()
                ?.let { routed ->
                    outputs.firstOrNull { it.type == routed.type && it.address == routed.address }
                        ?.let { return it }
                    outputs.firstOrNull { it.type == routed.type }?.let { return it }
                }
        }
        track.routedDevice?.let { return it }
        return preferredDeviceTypes.firstNotNullOfOrNull { type ->
            outputs.firstOrNull { it.type == type }
        }
    }

    private fun onRoutingChanged(changed: AudioRouting) {
        // A route back to the speaker does not clear a redirect; only a fresh open resets it.
        val type = changed.routedDevice?.type ?: return
        if (!isSpeakerRoute(type)) {
            redirectType = type
        }
    }

    private fun closeSpeakerTrack() {
        track?.let { opened ->
            track = null // cleared first so a caller can tell the track was closed
            playing = false
            // The listener is removed before release so no callback reports a closed track.
            routingCallback?.let { opened.removeOnRoutingChangedListener(it) }
            routingCallback = null
            try {
                // Flush drops whatever was still queued, so nothing more reaches the speaker.
                opened.pause()
                opened.flush()
                opened.stop()
            } catch (e: IllegalStateException) {
                Log.w(LOG_TAG, "could not stop the speaker: ${e.message}")
            }
            // Release runs even when stopping threw.
            opened.release()
        }
    }

    /** Puts the send track back on the preferred device it had before the copy started. */
    private fun restoreSendDevice() {
        val held = transmissionTrack ?: return
        // This is cleared first so the restore runs at most once per send.
        transmissionTrack = null
        try {
            held.setPreferredDevice(savedSendDevice)
        } catch (e: IllegalStateException) {
            // Best-effort restore; the track may already be released.
        }
        savedSendDevice = null
    }

    /**
     * After an underrun, queues more silence and lets the block through; otherwise true only
     * while the queue ahead of the playback head is short enough.
     */
    private fun checkPlayback(opened: AudioTrack, count: Int, sampleRate: Int): Boolean {
        val underruns = opened.underrunCount
        if (underruns > speakerUnderruns) {
            speakerUnderruns = underruns
            // Each new underrun adds 20 ms of headroom, with 160 ms as the floor; at 48000 Hz the
            // first gives max(2880, 7680) = 7680 frames and the next 8640.
            headroomFrames = maxOf(
                headroomFrames + sampleRate * 20 / 1_000,
                sampleRate * 160 / 1_000,
            )
            writeSilence(opened, headroomFrames)
            return true
        }
        // Frames still queued are those written minus the playback head, read as unsigned 32-bit.
        // The block passes only while that is at most headroom + count + 100 ms; at 48000 Hz with
        // 1920 headroom and 480 count, the limit is 7200 frames.
        return speakerFrames - (opened.playbackHeadPosition.toLong() and 0xffffffffL) <=
            headroomFrames + count + sampleRate * 100 / 1_000
    }

    private fun writeSilence(opened: AudioTrack, frames: Int) {
        if (frames <= 0) return
        writeSamples(opened, ShortArray(frames), frames)
    }

    private fun writeSamples(opened: AudioTrack, buffer: ShortArray, count: Int) {
        val written = opened.write(buffer, 0, count, AudioTrack.WRITE_NON_BLOCKING)
        // A negative result is an error code; the track is closed and the failure counted.
        if (written >= 0) {
            speakerFrames += written
            return
        }
        closeSpeakerTrack()
        failCount += 1
        Log.w(LOG_TAG, "speaker playback failed (code $written)")
        if (failCount >= 5) setState(STATE_FAILED)
    }

    private fun abortOnDevice(type: Int) {
        closeSpeakerTrack()
        Log.w(
            LOG_TAG,
            "Android put the speaker copy on device type $type, not the speaker: stopped",
        )
        setState(STATE_REFUSED, type)
    }

    companion object {
        private const val LOG_TAG = "AprsSstv"

        private const val STATE_OFF = "off"
        private const val STATE_STARTING = "starting"
        private const val STATE_MICROPHONE = "microphone"
        private const val STATE_ON_SPEAKER = "on-speaker"
        private const val STATE_REFUSED = "refused"
        private const val STATE_MOVED = "moved"
        private const val STATE_FAILED = "failed"
        private const val STATE_NO_SPEAKER = "no-speaker"

        val shortTuning = Tuning(performanceMode = true, bufferMs = 300, paced = true)

        val longTuning = Tuning(performanceMode = true, bufferMs = 1_000, paced = false)

        /** States in which nothing more is written. */
        private val FAILURE_STATES = setOf(
            STATE_REFUSED,
            STATE_MOVED,
            STATE_NO_SPEAKER,
            STATE_FAILED,
        )

        /** Output types tried in this order when Android names no device for the send track. */
        private val preferredDeviceTypes = listOf(
            22, // TYPE_USB_HEADSET
            11, // TYPE_USB_DEVICE
            12, // TYPE_USB_ACCESSORY
            3,  // TYPE_WIRED_HEADSET
            4,  // TYPE_WIRED_HEADPHONES
            5,  // TYPE_LINE_ANALOG
            6,  // TYPE_LINE_DIGITAL
            19, // TYPE_AUX_LINE
            13, // TYPE_DOCK
        )

        fun stateForInputType(type: Int): String? = when (type) {
            0 -> STATE_STARTING
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> STATE_MICROPHONE
            else -> null
        }

        fun isSpeakerRoute(type: Int): Boolean {
            // The safe speaker type exists only from API 30.
            return type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
                (Build.VERSION.SDK_INT >= 30 && type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE)
        }

        /**
         * An output already on the speaker reports the copy as moved.
         */
        fun stateForOutputType(type: Int): String? =
            if (isSpeakerRoute(type)) STATE_MOVED else null
    }
}
