package testing

import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.host.ExpoHost
import org.junit.Assert.assertThrows
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in host over the Robolectric application; waiting runs the paused main looper. */
fun robolectricHost() = ExpoHost(RuntimeEnvironment.getApplication()) { shadowOf(Looper.getMainLooper()).idle() }

/** Waits for what another thread (a reader, a receiver) makes true. */
fun waitFor(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The code of the CodedException that [block] throws (a rejected call); fails when it throws none. */
fun codeOf(block: () -> Any?): String = assertThrows(CodedException::class.java) { block() }.code
