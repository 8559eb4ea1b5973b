/*
 * Tests ExitInfoModule against exit records placed in Robolectric's ActivityManager shadow. It
 * checks how getExitReasons names reasons, cuts and cleans traces and passes on the state summary,
 * then the state-summary and memory calls.
 */
package app.exitinfo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import testing.robolectricHost

@RunWith(RobolectricTestRunner::class)
class ExitInfoModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activityManager = app.getSystemService(ActivityManager::class.java)!!
    private val module = robolectricHost().install(ExitInfoModule())

    /**
     * Each record has importance 100, the foreground level, and the state summary bytes tx; only
     * the reason and the trace vary.
     */
    private fun record(reason: Int, trace: ByteArray) = shadowOf(activityManager).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.packageName)
            .setReason(reason)
            .setImportance(100)
            .setProcessStateSummary("tx".toByteArray())
            .setTraceInputStream(trace.inputStream())
            .build()
    )

    @Test
    fun exitHistoryCarriesReasonsAndTraces() {
        record(ApplicationExitInfo.REASON_ANR, "main thread blocked".toByteArray())
        record(ApplicationExitInfo.REASON_CRASH_NATIVE, byteArrayOf(1, 2) + "abort".toByteArray() + byteArrayOf(0, 'x'.code.toByte()))
        @Suppress("UNCHECKED_CAST")
        val exits = module.call("getExitReasons", 10) as List<Map<String, Any?>>
        val byKind = exits.associateBy { it["reasonName"] }
        val anr = byKind.getValue("anr")
        assertEquals("main thread blocked".take(10), anr["trace"])
        assertEquals(true, anr["traceTruncated"])
        assertEquals(true, anr["wasForeground"])
        assertEquals("tx", anr["stateSummary"])
        // From the native trace only the printable run "abort" is kept, ended by a newline. The
        // bytes 1 and 2 and the lone x after the zero are dropped.
        assertEquals("abort\n", byKind.getValue("crash-native")["trace"])
        assertEquals("tombstone-strings", byKind.getValue("crash-native")["traceKind"])
    }

    @Test
    fun stateSummaryAndMemory() {
        assertEquals(true, module.call("isSupported"))
        assertEquals(true, module.call("setStateSummary", "linked"))
        // An empty summary is not set, and the call returns false.
        assertEquals(false, module.call("setStateSummary", ""))
        val memory = module.call("getMemory") as Map<*, *>
        assertTrue((memory["javaHeapBytes"] as Double) > 0)
    }
}
