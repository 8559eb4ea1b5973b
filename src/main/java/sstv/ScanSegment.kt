package sstv

/** One part of a scan's layout in an [SstvMode]; durations are in milliseconds. */
sealed class ScanSegment(val duration: Double) {
  /** A sync pulse at 1200 Hz. */
  class Separator(duration: Double) : ScanSegment(duration)

  /** A fixed tone, such as a porch. */
  class FixedTone(duration: Double, val frequency: Double) : ScanSegment(duration)

  /** One row of a colour channel, spread evenly over the whole width. */
  class ChannelSegment(duration: Double, val channel: Channel) : ScanSegment(duration)
}
