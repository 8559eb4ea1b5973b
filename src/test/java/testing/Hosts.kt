package testing

import android.os.Looper
import expo.modules.kotlin.host.ExpoHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in host over the Robolectric application; waiting runs the paused main looper. */
fun robolectricHost() = ExpoHost(RuntimeEnvironment.getApplication()) { shadowOf(Looper.getMainLooper()).idle() }
