package sstv

/**
 * The SSTV encoder: sends [pixels] (ARGB, row by row, the mode's size) in [mode] at [sampleRate]
 * as one phase-continuous tone, the VIS header first, then the lead-in and every scan laid out
 * as the mode's layouts say, the layouts taken in turn.
 */
class ImageSegment(
  private val mode: SstvMode,
  private val pixels: IntArray,
  private val sampleRate: Double,
) : Segment {

  /** Lengths (ms) and frequencies of everything before the first scan: the VIS header, whose
   * seven code bits go least significant first with an even parity bit, then the lead-in. */
  private val header: List<Pair<Double, Double>> = buildList {
    add(300.0 to LEADER_HZ)
    add(10.0 to SYNC_HZ)
    add(300.0 to LEADER_HZ)
    add(30.0 to SYNC_HZ)
    for (bit in 0..7) {
      val one = if (bit < 7) (mode.visCode shr bit) and 1 == 1 else Integer.bitCount(mode.visCode) % 2 == 1
      add(30.0 to if (one) 1100.0 else 1300.0)
    }
    add(30.0 to SYNC_HZ)
    if (mode.leadInMs > 0) add(mode.leadInMs to SYNC_HZ)
  }
  private val headerMs: Double = header.sumOf { it.first }
  private val totalSamples: Long = Math.round(durationMs() * sampleRate / 1000.0)

  private var sample = 0L
  private var phase = 0.0
  private var scan = -1
  // The frequencies of each channel that the current scan sends, pixel by pixel.
  private val frequencies = HashMap<Channel, DoubleArray>()
  @Volatile private var scansSent = 0

  /** The whole length of the sound, in milliseconds. */
  fun durationMs(): Double = headerMs + mode.scanCount * mode.scanLength

  /** Picture rows sent so far. */
  fun linesSent(): Int = scansSent * mode.linesPerScan

  override fun read(buffer: FloatArray, offset: Int, length: Int): Int {
    if (sample >= totalSamples && length > 0) return -1
    val n = minOf(length.toLong(), totalSamples - sample).toInt()
    for (k in 0 until n) {
      phase += 2.0 * Math.PI * frequencyAt(sample * 1000.0 / sampleRate) / sampleRate
      if (phase > 2.0 * Math.PI) phase -= 2.0 * Math.PI
      buffer[offset + k] = (AMPLITUDE * Math.sin(phase)).toFloat()
      sample++
    }
    if (sample >= totalSamples) scansSent = mode.scanCount
    return n
  }

  private fun frequencyAt(ms: Double): Double {
    var start = 0.0
    if (ms < headerMs) {
      for ((length, frequency) in header) {
        start += length
        if (ms < start) return frequency
      }
    }
    val index = ((ms - headerMs) / mode.scanLength).toInt().coerceIn(0, mode.scanCount - 1)
    if (index != scan) startScan(index)
    val layout = mode.layouts[index % mode.layouts.size]
    start = headerMs + index * mode.scanLength
    for (segment in layout) {
      // The last segment also takes what rounding leaves past the scan's end.
      if (ms < start + segment.duration || segment === layout.last()) {
        return when (segment) {
          is ScanSegment.Separator -> SYNC_HZ
          is ScanSegment.FixedTone -> segment.frequency
          is ScanSegment.ChannelSegment -> {
            val x = ((ms - start) / segment.duration * mode.width).toInt().coerceIn(0, mode.width - 1)
            frequencies.getValue(segment.channel)[x]
          }
        }
      }
      start += segment.duration
    }
    return SYNC_HZ
  }

  private fun startScan(index: Int) {
    scan = index
    scansSent = index
    frequencies.clear()
    for (segment in mode.layouts[index % mode.layouts.size]) {
      if (segment !is ScanSegment.ChannelSegment) continue
      // As the decoder reads them back: Y2 is the second row of a two-line scan, and chroma is
      // shared by a pair of rows, so it is their mean.
      val row = index * mode.linesPerScan + if (segment.channel == Channel.Y2) 1 else 0
      val pair = listOf(row and 1.inv(), row or 1).filter { it < mode.height }
      frequencies[segment.channel] = DoubleArray(mode.width) { x ->
        val color = pixels[row * mode.width + x]
        SstvModeParser.luminanceToFrequency(when (segment.channel) {
          Channel.R -> (color shr 16 and 0xFF).toDouble()
          Channel.G -> (color shr 8 and 0xFF).toDouble()
          Channel.B -> (color and 0xFF).toDouble()
          Channel.Y, Channel.Y2 -> ColorConverter.colorToYuv(color)[0]
          Channel.U -> pair.sumOf { ColorConverter.colorToYuv(pixels[it * mode.width + x])[1] } / pair.size
          Channel.V -> pair.sumOf { ColorConverter.colorToYuv(pixels[it * mode.width + x])[2] } / pair.size
        })
      }
    }
  }

  private companion object {
    const val SYNC_HZ = 1200.0
    const val LEADER_HZ = 1900.0
    const val AMPLITUDE = 0.7
  }
}
