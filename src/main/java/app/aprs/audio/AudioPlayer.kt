package app.aprs.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/**
 * Plays a recording back, one at a time.
 */
class AudioPlayer(
    /**
     * Called with the URI of a clip when it stops, whether it finished,
     * failed or was stopped through [stop].
     */
    private val onEnded: (uri: String) -> Unit,
) {
    private var player: MediaPlayer? = null
    private var currentUri: String = ""

    @Synchronized
    private fun releaseIfCurrent(mediaPlayer: MediaPlayer) {
        // Ignores callbacks from a player that was already replaced, so they cannot stop the newer
        // clip.
        if (mediaPlayer !== player) return
        stop()
    }

    /** Seconds played so far, zero when nothing is playing. */
    val position: Double
        @Synchronized get() {
            // currentPosition throws in some player states; zero is reported then.
            return try {
                (player?.currentPosition ?: 0) / 1000.0
            } catch (error: IllegalStateException) {
                0.0
            }
        }

    /**
     * Start playback and return the file's length in seconds. Throws when the
     * file cannot be read or the codec refuses it.
     */
    @Synchronized
    fun play(uri: String): Double {
        // Ends the previous clip first, so its onEnded fires before the new one starts.
        stop()
        val path = uri.removePrefix("file://")
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            mediaPlayer.setDataSource(path)
            mediaPlayer.setOnCompletionListener { releaseIfCurrent(it) }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            mediaPlayer.setOnErrorListener { failed, what, extra ->
                Log.w(TAG, "playback failed ($what, $extra)")
                releaseIfCurrent(failed)
                true
            }
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (error: Exception) {
            // player is not yet set, so the failed player is released here and the state stays
            // empty.
            mediaPlayer.release()
            throw IllegalStateException(
                error.message ?: "could not play the recording",
                error,
            )
        }
        player = mediaPlayer
        currentUri = uri
        // Duration is in milliseconds, so 12500 becomes 12.5.
        return mediaPlayer.duration / 1000.0
    }

    /**
     * Stop whatever is playing and release it, then report the clip through
     * [onEnded]. A no-op when nothing is playing.
     */
    @Synchronized
    fun stop() {
        val mediaPlayer = player ?: return
        // Cleared before onEnded runs, so a nested stop() from the callback does nothing.
        player = null
        val uri = currentUri
        currentUri = ""
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
        } catch (error: IllegalStateException) {
            Log.w(TAG, "could not stop playback: ${error.message}")
        }
        mediaPlayer.release()
        // Runs while the lock is held, on whichever thread called stop or the listener.
        onEnded(uri)
    }

    private companion object {
        const val TAG = "AprsSstv"
    }
}
