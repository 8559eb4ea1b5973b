/*
 * When invoked, clears the module's paused state through setPaused(false).
 */
package app.aprs.audio

internal class KeyOffCallback(private val module: AprsAudioModule) : () -> Unit {
  fun keyOff() {
    module.setPaused(false)
  }

  override fun invoke() {
    keyOff()
  }
}
