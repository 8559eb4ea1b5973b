package sstv

/** One part of a scan's layout in an [SstvMode]; durations are in milliseconds. */
sealed class Segment2(val duration: Double) {
  /** A sync pulse at 1200 Hz. */
  class Separator(duration: Double) : Segment2(duration)

  /** A fixed tone, such as a porch. */
  class ToneSegment(duration: Double, val frequency: Double) : Segment2(duration)

  /** One row of a colour channel, spread evenly over the whole width. */
  class ChannelSegment(duration: Double, val channel: Channel) : Segment2(duration)
}
