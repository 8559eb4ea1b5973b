package testing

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
