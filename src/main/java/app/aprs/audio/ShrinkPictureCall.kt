package app.aprs.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShrinkPictureCall(private val module: AprsAudioModule) {
  suspend operator fun invoke(args: Array<Any?>): Any? {
    val p0 = args[0] as String
    // Doubles truncate toward zero, NaN becomes 0, and huge values clamp to the Int bounds.
    val p1 = (args[1] as Number).toInt()
    val p2 = (args[2] as Number).toInt()
    return withContext(Dispatchers.IO) {
      // The action takes the size first, then the path, then the quality.
      SstvResizeAction(module, p1, p0, p2)(this)
    }
  }
}
