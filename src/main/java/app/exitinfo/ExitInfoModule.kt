/*
 * Bridges Android's process exit history, the per-process state summary and current heap sizes to
 * JavaScript as an Expo module. A getExitReasons call is version-gated, moved to the IO
 * dispatcher, and fetched from ActivityManager. Each record is then turned into a map, reading and
 * decoding its trace stream under a byte cap. Text stored through setStateSummary is clipped to
 * 128 UTF-8 bytes and can later come back as the stateSummary field of exit records. Errors are
 * swallowed and turned into an empty list, false or null, so JS never sees a thrown error from
 * these readers.
 */
package app.exitinfo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import androidx.annotation.RequiresApi
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exposes the process exit history (android.app.ApplicationExitInfo, API 30+),
 * the process state summary and current heap usage to JS. Below API 30 the
 * readers return an empty list or false.
 */
class ExitInfoModule : Module() {
  /**
   * One decoded trace: its text, a label for how it was decoded, and whether the byte cap cut it
   * short.
   */
  private data class ExitTrace(val text: String, val kind: String, val truncated: Boolean)

  /**
   * Every system call below goes through this getter, so each JS function fails with this
   * exception when the React context is absent.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("no react context")

  private fun toExitMap(info: ApplicationExitInfo, maxTraceBytes: Int): Map<String, Any?> {
    // The trace is read before the map is built, so each record costs one bounded stream read.
    val trace = readTrace(info, maxTraceBytes)
    return mapOf(
      "reason" to info.reason,
      "reasonName" to reasonName(info.reason),
      "description" to info.description,
      "timestamp" to info.timestamp,
      // An importance of 125 or lower is reported as foreground.
      "importance" to info.importance,
      "wasForeground" to (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE),
      "pid" to info.pid,
      "status" to info.status,
      "processName" to info.processName,
      "pssKb" to info.pss,
      "rssKb" to info.rss,
      "stateSummary" to stateSummary(info),
      // null when the system withheld the trace or it could not be read.
      "trace" to trace?.text,
      "traceKind" to trace?.kind, // "anr" | "tombstone-strings" | "unknown"
      "traceTruncated" to (trace?.truncated ?: false)
    )
  }

  /**
   * Extract printable-ASCII runs (>= [minRun] chars) from tombstone bytes,
   * one run per line, dropping the binary bytes in between.
   */
  private fun extractPrintableStrings(bytes: ByteArray, minRun: Int = 4): String {
    val out = StringBuilder()
    val run = StringBuilder()
    // Emits the current run only if it is long enough, then always clears it. With minRun 4, the
    // bytes "abc", 0x00, "hello" give just "hello\n".
    fun flush() {
      if (run.length >= minRun) {
        out.append(run).append('\n')
      }
      run.setLength(0)
    }
    for (b in bytes) {
      // Masking gives the unsigned value 0..255, so the range test compares plain byte codes.
      val ch = b.toInt() and 0xFF
      if (ch in 0x20..0x7e) {
        run.append(ch.toChar())
      } else {
        flush()
      }
    }
    // Final flush so a printable run at the very end of the data is not lost.
    flush()
    return out.toString()
  }

  /** Bounded read of the exit-reason InputStream. */
  private fun readLimited(stream: java.io.InputStream, limit: Int): ByteArray {
    val buffer = ByteArray(8192)
    val collected = java.io.ByteArrayOutputStream()
    while (collected.size() < limit) {
      // Each read asks for at most the remaining allowance, so the result never exceeds limit. For
      // a limit of 10001, reads ask for 8192 and then 1809 bytes.
      val read = stream.read(buffer, 0, minOf(buffer.size, limit - collected.size()))
      // End of stream (-1) or a zero-byte read ends the loop.
      if (read <= 0) break
      collected.write(buffer, 0, read)
    }
    return collected.toByteArray()
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun fetchExitReasons(maxTraceBytes: Int): List<Map<String, Any?>> {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      ?: return emptyList()
    val infos = try {
      // Package name with pid 0 and maxNum 0 asks for every recorded exit of all this package's
      // processes.
      am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
    } catch (_: Throwable) {
      return emptyList()
    }
    // Records stay in the order the system returned them.
    return infos.map { toExitMap(it, maxTraceBytes) }
  }

  private fun readTrace(info: ApplicationExitInfo, maxTraceBytes: Int): ExitTrace? {
    // A cap of zero or less turns trace reading off, and the field becomes null.
    if (maxTraceBytes <= 0) return null
    val stream = try {
      info.getTraceInputStream()
    } catch (_: Exception) {
      return null
    } ?: return null
    return try {
      stream.use {
        // One byte past the cap is read to detect overflow. With a cap of 1000 and a longer trace,
        // raw holds 1001 bytes, truncated is true, and 1000 bytes are kept.
        val raw = readLimited(it, maxTraceBytes + 1)
        val truncated = raw.size > maxTraceBytes
        val bytes = if (truncated) raw.copyOf(maxTraceBytes) else raw
        // This returns from readTrace itself while use still closes the stream.
        if (bytes.isEmpty()) return null
        // ANR traces are decoded as UTF-8 text. Native-crash data is reduced to printable runs,
        // and any other reason gets a plain UTF-8 decode.
        when (info.reason) {
          ApplicationExitInfo.REASON_ANR ->
            ExitTrace(String(bytes, Charsets.UTF_8), "anr", truncated)
          ApplicationExitInfo.REASON_CRASH_NATIVE ->
            ExitTrace(extractPrintableStrings(bytes), "tombstone-strings", truncated)
          else ->
            ExitTrace(String(bytes, Charsets.UTF_8), "unknown", truncated)
        }
      }
    } catch (_: Throwable) {
      null
    }
  }

  private fun reasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_UNKNOWN -> "unknown"
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit-self"
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash-native"
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization-failure"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resource-usage"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
    ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
    ApplicationExitInfo.REASON_OTHER -> "other"
    ApplicationExitInfo.REASON_FREEZER -> "freezer"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package-state-change"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package-updated"
    else -> "reason-$reason"
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun applySummary(text: String): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      ?: return false
    // Drop trailing characters until the UTF-8 encoding fits in 128 bytes.
    var clipped = text
    // Removes one UTF-16 char per pass. A 130-byte ASCII string loses 2 chars.
    while (clipped.toByteArray(Charsets.UTF_8).size > 128 && clipped.isNotEmpty()) {
      clipped = clipped.substring(0, clipped.length - 1)
    }
    val bytes = clipped.toByteArray(Charsets.UTF_8)
    // Empty input never reaches the system and reports false.
    if (bytes.isEmpty()) return false
    return try {
      am.setProcessStateSummary(bytes)
      true
    } catch (_: Throwable) {
      false
    }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun stateSummary(info: ApplicationExitInfo): String? = try {
    // An empty array or an empty decoded string both yield null.
    info.processStateSummary?.takeIf { it.isNotEmpty() }
      ?.let { String(it, Charsets.UTF_8) }
      ?.takeIf { it.isNotEmpty() }
  } catch (_: Throwable) {
    null
  }

  override fun definition() = ModuleDefinition {
    Name("AprsExitInfo")

    Function("isSupported") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }

    AsyncFunction("getExitReasons") Coroutine { maxTraceBytes: Int ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@Coroutine emptyList<Map<String, Any?>>()
      // Trace streams are read with blocking I/O, so the work runs off the JS thread.
      withContext(Dispatchers.IO) {
        fetchExitReasons(maxTraceBytes)
      }
    }

    Function("setStateSummary") { text: String ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Returns true only when the system accepted the clipped bytes.
        applySummary(text)
      } else {
        false
      }
    }

    Function("getMemory") {
      // Native heap and Java heap usage, in bytes.
      try {
        // Values are converted to Double for JS numbers. Java heap usage is total minus free
        // runtime memory.
        mapOf(
          "nativeHeapBytes" to Debug.getNativeHeapAllocatedSize().toDouble(),
          "javaHeapBytes" to run {
            val rt = Runtime.getRuntime()
            (rt.totalMemory() - rt.freeMemory()).toDouble()
          }
        )
      } catch (_: Throwable) {
        null
      }
    }
  }
}
