package app.aprs.audio

import morse.MorseAnalyzer

// Decodes text from the audio heard around an SSTV picture.
//
// Audio reaches the decoder 1.2 seconds late, and every change of the decoded text is reported.
//
class SstvIdListener(
  private val sampleRate: Int,
  private val report: (Report) -> Unit,
) {
  /**
   * One report per change of the decoded text, and one with final set when a decoder is done.
   */
  data class Report(
    // What the decoder has heard so far.
    val text: String,
    // The picture it belongs to; empty when there is none.
    val picture: String,
    // True for text decoded after a picture began, which is limited in time.
    val after: Boolean,
    // True for text which will never change.
    val `final`: Boolean,
    // The decoder's pitch in Hz and speed in words per minute, or 0 when unknown.
    val pitchHz: Double,
    val wpm: Double,
  )

  // One decoder — the picture's own, or a reception's stream — plus what it has heard.
  private class DecodeJob(
    val decoder: MorseAnalyzer,
    val picture: String,
    val after: Boolean,
    var remaining: Long,
  ) {
    var text = ""
    // Samples fed since the text last changed.
    var processed = 0L
  }

  // The most recent 1.2 seconds of audio.
  private val window = FloatArray((sampleRate * 1.2).toInt())
  private var writePos = 0
  private var filled = 0
  private var scratch = FloatArray(0)

  // 16 seconds of history, replayed into the decoder when a picture begins.
  private val ring = FloatArray((sampleRate * 16.0).toInt())
  private var ringPos = 0
  private var ringCount = 0

  /**
   * Before any picture there is a stream decoder with no picture and no time limit.
   */
  private var current: DecodeJob? = newDecodeState()
  private var finished = false

  // Takes the decoder's final text and emits it as a final result.
  private fun commit(job: DecodeJob, picture: String) {
    // Reading the final text may throw; the text heard so far is used instead.
    val finalText = try {
      job.decoder.getClosingText()
    } catch (e: RuntimeException) {
      job.text
    }
    // If nothing was ever heard, no final report is sent.
    if (finalText.isBlank() && job.text.isBlank()) return
    job.text = finalText
    emit(job, isFinal = true, picture)
  }
 
  private fun newDecodeState(): DecodeJob =
    DecodeJob(MorseAnalyzer(sampleRate), picture = "", after = false, remaining = Long.MAX_VALUE)

  private fun emit(job: DecodeJob, isFinal: Boolean, picture: String) {
    report(
      Report(
        text = job.text,
        picture = picture,
        after = job.after,
        `final` = isFinal,
        pitchHz = job.decoder.getPitchHz() ?: 0.0,
        wpm = job.decoder.getSpeedWpm() ?: 0.0,
      ),
    )
  }

  // Starts decoding for a picture. Up to afterSeconds of recent audio is replayed into the
  // decoder first, and at most 10 seconds of audio are decoded for it.
  fun beginPicture(picture: String, afterSeconds: Double) {
    finished = false
    // The delay line starts over, so its held samples are never fed to the decoder. They stay in
    // the ring and can be replayed below.
    writePos = 0; filled = 0

    // No picture: listen without one
    if (picture.isEmpty()) {
      current = newDecodeState()
      return
    }

    // The 10-second budget is in samples: at 44100 Hz, remaining starts at 441000. The replay
    // below uses part of it.
    val job = DecodeJob(MorseAnalyzer(sampleRate), picture, after = true, remaining = 10L * sampleRate)
    current = job

    // Replay up to afterSeconds of the recent audio.
    val n = minOf(ringCount, ( afterSeconds * sampleRate).toInt())
    if (n > 0) {
      // Adding ring.size keeps the index non-negative, since n never exceeds ring.size. With
      // ring.size 128000, ringPos 10 and n 20, the first sample read is index 127990.
      val samples = FloatArray(n) { ring[(ringPos - n + it + ring.size) % ring.size] }
      val feed = minOf(samples.size.toLong(), job.remaining).toInt()
      job.decoder.addSamples(samples, 0, feed)
      job.remaining -= feed
      val t = job.decoder.getLiveText()
      if (t.isNotEmpty()) {
        job.text = t
        emit(job, isFinal = false, job.picture)
      }
    }
  }

  // Current job goes to commit to a picture so it can be emitted as a final result.
  fun finishPicture(picture: String) {
    writePos = 0
    filled = 0
    val state = current
    current = null
    finished = true
    // A stream decoder's text is credited to the picture being finished; a picture's own decoder
    // keeps its own picture.
    if (state != null && !state.after) commit(state, picture)
    else if (state != null) commit(state, state.picture)
  }

  // Feeds captured samples.
  fun pushSamples(samples: FloatArray, count: Int) {
    // Ring buffer for history
    for (i in 0 until count) {
      ring[ringPos] = samples[i]
      ringPos = (ringPos + 1) % ring.size
    }
    // Once 16 seconds have been pushed, ringCount stays at ring.size.
    ringCount = minOf(ring.size, ringCount + count)

    val state = current ?: return
    // Nothing more is decoded once the picture has finished.
    if (finished) return

    // The scratch buffer only grows and is reused between calls.
    if (scratch.size < count) scratch = FloatArray(count)
    var produced = 0
    // Delay line; samples leaving it go to the decoder
    for (i in 0 until count) {
      // A sample leaves the delay line only when it is about to be overwritten. Nothing reaches
      // the decoder until 1.2 seconds have been pushed.
      if (filled == window.size) scratch[produced++] = window[writePos] else filled++
      window[writePos] = samples[i]
      writePos = (writePos + 1) % window.size
    }
    if (produced == 0) return

    var feed =
      if (state.after) {
        // A picture's decoder never gets more than its remaining budget, so the last push may be
        // cut short.
        val allowed = minOf(produced.toLong(), state.remaining).toInt()
        allowed
      }
      else produced
    state.decoder.addSamples(scratch, 0, feed)
    state.remaining -= feed
    // Report the text when it has changed
    val t = state.decoder.getLiveText()
    if (t != state.text) {
      state.text = t
      state.processed = 0
      emit(state, isFinal = false, state.picture)
    } else {
      // Only fed samples count toward the 20-second silence limit.
      state.processed += feed
    }
    // When the budget is used up, the picture's text is final and a fresh stream decoder takes
    // over.
    if (state.after && state.remaining <= 0) {
      commit(state, state.picture)
      current = newDecodeState()
      return
    }
    // No new text for 20 seconds means the sending has ended: its last letter is closed too.
    if (!state.after && state.text.isNotEmpty() && state.processed > sampleRate * 20L) {
      commit(state, state.picture)
      current = newDecodeState()
    }
  }

  // Emits what is pending and stops decoding
  fun cancel() {
    // After this, pushed audio still fills the ring but is not decoded until beginPicture.
    current?.let { commit(it, it.picture) }
    current = null
  }
}
