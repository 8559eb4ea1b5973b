/*
 * Chains segments into one sound. A read fills from the current segment and skips those returning
 * -1, giving -1 once all are spent.
 */
package sstv

/** Plays [segments] one after another, as one sound. */
class SegmentSequence(private val segments: List<Segment>) : Segment {
  private var index = 0

  override fun read(buffer: FloatArray, offset: Int, length: Int): Int {
    var n = 0
    while (n < length && index < segments.size) {
      val read = segments[index].read(buffer, offset + n, length - n)
      if (read < 0) index++ else n += read
    }
    return if (n == 0 && length > 0) -1 else n
  }
}
