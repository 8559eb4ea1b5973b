package sstv

/**
 * Colours between channel values (0..255) and ARGB, with the full-range BT.601 matrix: U is the
 * blue and V the red colour difference, both centred on 128.
 */
object ColorConverter {

  private fun clamp(value: Double): Int = Math.round(value.coerceIn(0.0, 255.0)).toInt()

  /** Opaque ARGB from red, green and blue; values outside 0..255 are clamped. */
  fun rgbToColor(r: Double, g: Double, b: Double): Int =
    (0xFF shl 24) or (clamp(r) shl 16) or (clamp(g) shl 8) or clamp(b)

  fun yuvToColor(y: Double, u: Double, v: Double): Int = rgbToColor(
    y + 1.402 * (v - 128.0),
    y - 0.344136 * (u - 128.0) - 0.714136 * (v - 128.0),
    y + 1.772 * (u - 128.0))

  /** Y, U and V of an ARGB colour; alpha is ignored. */
  fun colorToYuv(color: Int): DoubleArray {
    val r = (color shr 16 and 0xFF).toDouble()
    val g = (color shr 8 and 0xFF).toDouble()
    val b = (color and 0xFF).toDouble()
    return doubleArrayOf(
      0.299 * r + 0.587 * g + 0.114 * b,
      128.0 - 0.168736 * r - 0.331264 * g + 0.5 * b,
      128.0 + 0.5 * r - 0.418688 * g - 0.081312 * b)
  }
}
