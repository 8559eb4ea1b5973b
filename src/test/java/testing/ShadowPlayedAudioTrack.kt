package testing

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric leaves AudioTrack's native write of shorts unshadowed (it returns 0, and a player
 * waiting for the playback head never ends): this one takes the shorts, keeps them for the test
 * and moves the head past them. Mono tracks: one short is one frame.
 */
@Implements(AudioTrack::class)
class ShadowPlayedAudioTrack : ShadowAudioTrack() {
    private var frames = 0

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        synchronized(played) { for (i in offset until offset + size) played.add(data[i]) }
        frames += size
        return size
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = if (held) 0 else frames

    companion object {
        private val played = ArrayList<Short>()

        /** While set, the head stands still, so a send stays on the air until it is stopped. */
        @Volatile var held = false

        /** Everything written to any track since the last call. */
        fun take(): ShortArray = synchronized(played) { played.toShortArray().also { played.clear() } }
    }
}
