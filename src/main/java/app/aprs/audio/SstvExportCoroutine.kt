/*
 * Writes the SSTV sound for the options to a WAV file in a cache folder and returns its file URI.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvSendOptions
import java.io.File

internal suspend fun AprsAudioModule.sstvExportCoroutine(name: String, options: SstvSendOptions): String {
  // Earlier exports are cleared away first.
  val folder = File(getContext().cacheDir, "sstv-export").also {
    it.mkdirs()
    it.listFiles()?.forEach { f -> f.delete() }
  }

  // Runs of other characters become one space, so "my/pic!" gives "my pic"; "!!!" trims to empty
  // and becomes "SSTV".
  val filename = name.replace(Regex("[^A-Za-z0-9 ._-]+"), " ").trim().ifEmpty { "SSTV" }
  val file = File(folder, "$filename.wav")

  try {
    sstvSender.writeWav(sstvRequest(options), file)
  } catch (e: RuntimeException) {
    throw SendException(e.message ?: "could not make the sound")
  }
  return "file://${file.absolutePath}"
}
