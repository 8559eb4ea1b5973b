/*
 * When invoked, sets the module's paused state through setPaused(true).
 */
package app.aprs.audio

internal class KeyOnCallback(private val module: AprsAudioModule) : () -> Unit {
  fun keyOn() {
    module.setPaused(true)
  }

  override fun invoke() {
    keyOn()
  }
}
