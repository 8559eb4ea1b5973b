/*
 * Names the two colour spaces the SSTV code tells apart.
 */
package sstv

enum class ColorSpace { RGB, YUV }
