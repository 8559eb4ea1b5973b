package sstv

import app.framing.FirDesigner

/**
 * Turns audio at [rate] into what [SstvDecoder] reads: the signal mixed down around [CENTER_HZ]
 * into I/Q, low-passed, decimated to about 4 kHz, and the instantaneous frequency in Hz taken
 * from the phase step between neighbouring I/Q samples.
 */
class Demodulator(rate: Int) {
  /** Input samples per output sample. */
  val decimation: Int = maxOf(1, Math.round(rate / 4000.0).toInt())
  val outputSampleRate: Double = rate.toDouble() / decimation

  // Passes 1100..2300 Hz with a tuning error of 250 Hz either way, and stops the mirror image
  // (2900 Hz and more below the centre) before decimation folds it back.
  private val taps: FloatArray = FirDesigner.INSTANCE.lowPass(rate / 250 + 1, 1200.0 / rate)
  private val historyI = FloatArray(taps.size)
  private val historyQ = FloatArray(taps.size)
  private var writeIndex = 0
  private var counter = 0
  private val phaseStep = 2.0 * Math.PI * CENTER_HZ / rate
  private var phase = 0.0
  private var lastI = 0.0
  private var lastQ = 0.0

  /** Demodulates [n] samples of [input] from [off]; returns how many frames went into the outputs. */
  fun process(input: FloatArray, off: Int, n: Int, freqOut: FloatArray, iOut: FloatArray, qOut: FloatArray): Int {
    var frames = 0
    for (k in off until off + n) {
      val x = input[k].toDouble()
      historyI[writeIndex] = (x * Math.cos(phase)).toFloat()
      historyQ[writeIndex] = (-x * Math.sin(phase)).toFloat()
      writeIndex = (writeIndex + 1) % taps.size
      phase += phaseStep
      if (phase > 2.0 * Math.PI) phase -= 2.0 * Math.PI
      if (++counter < decimation) continue
      counter = 0
      // The kernel is symmetric, so the history can meet it oldest first.
      var i = 0.0
      var q = 0.0
      var index = writeIndex
      for (tap in taps) {
        i += historyI[index] * tap
        q += historyQ[index] * tap
        index++
        if (index == taps.size) index = 0
      }
      // Phase step from the previous sample: the angle of this sample times the previous one's
      // conjugate. Silence gives no step, which reads as the centre.
      val step = Math.atan2(q * lastI - i * lastQ, i * lastI + q * lastQ)
      freqOut[frames] = (CENTER_HZ + step * outputSampleRate / (2.0 * Math.PI)).toFloat()
      iOut[frames] = i.toFloat()
      qOut[frames] = q.toFloat()
      lastI = i
      lastQ = q
      frames++
    }
    return frames
  }

  companion object {
    /** The frequency that the I/Q output has at zero; [SstvDecoder]'s tone energies assume it. */
    const val CENTER_HZ = 1700.0
  }
}
