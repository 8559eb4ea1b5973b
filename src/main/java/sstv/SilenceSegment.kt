/*
 * Yields zeros for round(seconds × sampleRate) samples, so 0.5 s at 48000 Hz gives 24000. After
 * that, any read asking for samples returns -1.
 */
package sstv

/** A pause of [seconds] at [sampleRate]: silence. */
class SilenceSegment(seconds: Double, sampleRate: Double) : Segment {
  private var remaining: Long = Math.round(seconds * sampleRate)

  override fun read(buffer: FloatArray, offset: Int, length: Int): Int {
    if (remaining <= 0 && length > 0) return -1
    val n = minOf(length.toLong(), remaining).toInt()
    buffer.fill(0f, offset, offset + n)
    remaining -= n
    return n
  }
}
