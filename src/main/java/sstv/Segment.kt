package sstv

/** A sound read out piece by piece, such as a picture, a Morse message or a pause. */
interface Segment {
  /** Writes up to [length] samples into [buffer] from [offset]; returns how many, or -1 at the
   * end. */
  fun read(buffer: FloatArray, offset: Int, length: Int): Int
}
