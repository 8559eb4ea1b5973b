/*
 * Turns mode tables made of maps and lists into SstvMode values, and converts between tone
 * frequency and 0–255 luminance. parseModes parses each table, wraps any failure with that table's
 * index, and then rejects an empty result or repeated names or VIS codes. Each mode needs name,
 * layouts, vis, width, height, linesPerScan and colour, and leadInMs defaults to 0.
 */
package sstv

/** Reads SSTV mode tables.
 *
 * A pixel's luminance is taken from its frequency: 1500 Hz is black and
 * 2300 Hz is white on the scales of SSTV.
 */
object SstvModeParser {

  const val BLACK_HZ = 1500.0
  const val WHITE_HZ = 2300.0

  /**
   * The scale is linear. For example, 1900 Hz gives 400 * 255 / 800 = 127.5. Frequencies outside
   * 1500–2300 Hz give values outside 0–255, which are not clamped.
   */
  fun frequencyToLuminance(frequency: Double) =
    (frequency - BLACK_HZ) * 255.0 / (WHITE_HZ - BLACK_HZ)

  fun luminanceToFrequency(luminance: Double) =
    BLACK_HZ + luminance * (WHITE_HZ - BLACK_HZ) / 255.0

  /**
   * Accepts any Number. Fractional values are later truncated by toInt() for the integer fields.
   */
  private fun num(v: Any?, name: String): Double =
    (v as? Number)?.toDouble() ?: error("$name is not a number")

  private fun parseMode(mode: Map<*, *>): SstvMode {
    val name = mode["name"] as? String ?: error("no name")
    val layouts = (mode["layouts"] as? List<*>)?.map { layout ->
      (layout as? List<*>)?.map { parseSegment(name, it) }
        ?: error("$name: a layout is not a list")
    } ?: error("$name: no layouts")
    return SstvMode(
      name = name,
      visCode = num(mode["vis"], "$name: vis").toInt(),
      width = num(mode["width"], "$name: width").toInt(),
      height = num(mode["height"], "$name: height").toInt(),
      linesPerScan = num(mode["linesPerScan"], "$name: linesPerScan").toInt(),
      colour = when (mode["colour"]) {
        "rgb" -> ColorSpace.RGB
        "yuv" -> ColorSpace.YUV
        else -> error("$name: colour is not rgb or yuv")
      },
      layouts = layouts,
      leadInMs = (mode["leadInMs"] as? Number)?.toDouble() ?: 0.0,
    )
  }

  private fun parseSegment(modeName: String, entry: Any?): ScanSegment {
    val segment = entry as? List<*> ?: error("$modeName: a segment is not a list")
    // A segment is a list of kind, length, and then a tone frequency or a channel name matched
    // against Channel entry names. The length is read before the kind, so a missing length fails
    // even when the kind is unknown.
    val length = num(segment.getOrNull(1), "$modeName: segment length")
    return when (segment.firstOrNull()) {
      "sync" -> ScanSegment.Separator(length)
      "tone" -> ScanSegment.FixedTone(
        length, num(segment.getOrNull(2), "$modeName: tone frequency"))
      "pixels" -> ScanSegment.ChannelSegment(
        length, Channel.entries.find { it.name == segment.getOrNull(2) }
          ?: error("$modeName: unknown channel ${segment.getOrNull(2)}"))
      else -> error("$modeName: unknown segment ${segment.firstOrNull()}")
    }
  }

  fun parseModes(tables: List<Any?>): List<SstvMode> {
    val modes = tables.mapIndexed { i, table ->
      try {
        parseMode(table as? Map<*, *> ?: error("not an object"))
      } catch (error: RuntimeException) {
        throw IllegalArgumentException(
          "SSTV mode table $i: ${error.message}", error)
      }
    }
    require(modes.isNotEmpty()) { "no SSTV modes" }
    require(modes.map { it.name }.toSet().size == modes.size) {
      "two SSTV modes share a name"
    }
    // Each VIS code has to identify exactly one mode.
    require(modes.map { it.visCode }.toSet().size == modes.size) {
      "two SSTV modes share a VIS code"
    }
    return modes
  }
}
