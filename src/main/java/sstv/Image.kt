package sstv

/** A picture being received in [mode], filled by [SstvDecoder] as its lines arrive. */
class Image(val mode: SstvMode, val hasVisHeader: Boolean) {
  val width: Int get() = mode.width
  val height: Int get() = mode.height

  /** ARGB, row by row; rows not yet received are opaque black. */
  val pixels: IntArray = IntArray(mode.width * mode.height) { -16777216 }

  /** Rows decoded so far. */
  @Volatile var lineCount: Int = 0

  /** How far the signal sits from its nominal frequencies, in Hz. */
  @Volatile var frequencyOffset: Double = 0.0

  /** How much the sender's line rate differs from the mode's, in parts per million. */
  @Volatile var clockErrorPpm: Double = 0.0

  @Volatile var syncPulseCount: Int = 0

  /** Null while the picture is still coming in. */
  @Volatile var stopReason: StopReason? = null

  /** Signal left over after the picture ended, in milliseconds. */
  @Volatile var trailingMs: Double = 0.0
}
