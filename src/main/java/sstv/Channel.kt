package sstv

/** The colour channels a layout can carry; the mode tables name them this way. Y2 is the luminance
 * of the second row in modes with two lines per scan. */
enum class Channel { R, G, B, Y, Y2, U, V }
