package app.aprs.audio

import expo.modules.aprsaudiomodem.CwSendOptions

internal suspend fun AprsAudioModule.cwSendCoroutine(options: CwSendOptions): String {
  // Tells the caller which path the tones go out on.
  val channel = if (audioModem.isRunning) "audio-channel" else "phone"

  // While a picture is being sent the send fails before cwSender is touched.
  if (sstvSender.isSending) {
    throw SendFailedException("a picture is being sent")
  }

  try {
    // The callbacks set the module paused on key-on and unpaused on key-off.
    cwSender.send(
      cwRequest(options),
      audioModem,
      KeyOnCallback(this),
      KeyOffCallback(this)
    )
  } catch (e: RuntimeException) {
    throw SendFailedException(e.message ?: "could not send")
  }

  return channel
}
