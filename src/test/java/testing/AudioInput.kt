package testing

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord

/**
 * What AudioRecord hears: [pcm] as fast as it is read, then silence in real time; a negative
 * [end] fails the reads after [pcm], 300 ms late, so the capture is seen running first.
 */
fun hearInput(pcm: ShortArray = ShortArray(0), end: Int = 0) {
    var position = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (position >= pcm.size) {
                if (end < 0) return end.also { Thread.sleep(300) }
                Thread.sleep(size / 48L)
                data.fill(0, offset, offset + size)
                return size
            }
            val count = minOf(size, pcm.size - position)
            pcm.copyInto(data, offset, position, position + count)
            position += count
            return count
        }
    })
}

/**
 * AudioRecord on a USB audio input, for what follows the input's route: Robolectric's own shadow
 * (final) names none. It hears [source], which the test sets before any capture.
 */
@Implements(AudioRecord::class)
class ShadowUsbAudioRecord {
    @Implementation
    protected fun getRoutedDevice(): AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()

    @Implementation
    protected fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int =
        source.readInShortArray(data, offset, size, blocking)

    companion object {
        @Volatile lateinit var source: ShadowAudioRecord.AudioRecordSource

        /** 20 ms of 16-bit mono. */
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, audioFormat: Int): Int = sampleRate / 25
    }
}
