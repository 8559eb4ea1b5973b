package sstv

import kotlin.math.abs

/** An [SstvMode]: a format, its picture size, and how it is laid out. */
class SstvMode(
  val name: String,
  val visCode: Int,
  val width: Int,
  val height: Int,
  val linesPerScan: Int,
  val colour: ColorSpace,
  val layouts: List<List<ScanSegment>>,
  val leadInMs: Double,
) {
  /** The length of one scan, read off the first layout; every layout has to
   * match it. */
  val scanLength: Double = run {
    // All checks run while scanLength is initialised, so a mode that fails any of them is never
    // constructed.
    layouts.firstOrNull().orEmpty().sumOf { it.duration }.also { length ->
      require(width in 16..2048 && height in 16..2048) {
        "$name: size ${width}x$height"
      }
      require(linesPerScan in 1..2) { "$name: $linesPerScan lines per scan" }
      require(height % linesPerScan == 0) {
        "$name: height is not a whole number of scans"
      }
      require(visCode in 0..127) { "$name: VIS code $visCode" }
      require(layouts.isNotEmpty()) { "$name: no layout" }
      for (layout in layouts) {
        // Lengths are compared within 1e-6 rather than exactly, since sums of fractional durations
        // can differ in the last digits.
        require(abs(layout.sumOf { it.duration } - length) < 1e-6) {
          "$name: layouts differ in length"
        }
        for (segment in layout) require(segment.duration > 0) {
          "$name: a segment has no length"
        }
      }
    }
  }

  /** Where the first SYNC pulse falls within a scan, and how long it is. */
  val syncOffset: Double
  val syncLength: Double

  /** How many scans make up the picture. */
  val scanCount: Int get() = height / linesPerScan

  init {
    // The first SYNC pulse of the first layout is the one used.
    var offset = 0.0
    var sync: ScanSegment.Separator? = null
    // Offset sums every segment before the first separator; a 4.862 tone followed by sync gives an
    // offset of 4.862.
    for (segment in layouts[0]) {
      if (segment is ScanSegment.Separator) {
        sync = segment
        break
      }
      offset += segment.duration
    }
    // This also smart-casts sync to non-null for the lines below.
    require(sync != null) { "$name: a scan has no sync pulse" }
    syncOffset = offset
    syncLength = sync.duration
  }

  override fun toString() = name
}
