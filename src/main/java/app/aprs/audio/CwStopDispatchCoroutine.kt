package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AprsAudioModule.cwStopDispatchCoroutine(): Any? {
  // Lists CM108 PTT devices through listPttDevicesCoroutine on the Default dispatcher.
  return withContext(Dispatchers.Default) {
    listPttDevicesCoroutine()
  }
}
