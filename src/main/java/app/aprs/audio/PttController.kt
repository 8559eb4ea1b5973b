package app.aprs.audio

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Owns the PTT line and enforces the rules for keying the transmitter: retry on the next call,
 * report failures, self-limit every transmission with a watchdog timer, and drop the line -
 * retrying - on close.
 *
 * This class is the state machine; [PttLine] is the I/O it drives.
 */
class PttController(
        private val line: PttLine,
        private val note: (level: Char, message: String) -> Unit = { level, message ->
            logMessage(level, message)
        },
        private val clock: () -> Long = { SystemClock.elapsedRealtime() },
        /**
         * The floor for a timed transmission. The watchdog is armed for what the caller asked for,
         * raised to at least this and capped at ten minutes, so a caller cannot opt out of it.
         */
        private val maxKeyMillis: Long = DEFAULT_MAX_KEY_MILLIS,
) : PttKeyer {

    companion object {
        /** Default floor for the watchdog timer. */
        const val DEFAULT_MAX_KEY_MILLIS = 15_000L

        private fun logMessage(level: Char, message: String) {
            AprsLog.log(level, "AprsAudioPtt", message)
        }
    }

    private val executor: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "aprs-ptt-watchdog").apply { isDaemon = true }
            }

    @Volatile private var watchdogFuture: ScheduledFuture<*>? = null
    @Volatile private var keyed = false

    /** Non-zero once the transmitter has been keyed: 0 means it never has since start. */
    private var keyedSince = 0L
    private var dropReported = false
    private var failed = false

    override fun setKeyed(keyed: Boolean, maxKeyMillis: Long) {
        synchronized(this) {
            watchdogFuture?.cancel(false)
            watchdogFuture = null
            try {
                line.setKeyed(keyed)
                this.keyed = keyed
                when {
                    // After a failure, the next successful raise is reported.
                    keyed && failed -> {
                        failed = false
                        if (keyedSince == 0L) keyedSince = clock().coerceAtLeast(1)
                        note('I', "${line.name} raised again after a failure")
                    }
                    // The first raise and the first drop since start are reported once. Dropping
                    // a line that never came up stays silent.
                    !dropReported -> when {
                        keyed && keyedSince == 0L -> {
                            keyedSince = clock().coerceAtLeast(1)
                            note('I', "${line.name} raised for the first burst since start")
                        }
                        !keyed && keyedSince != 0L -> {
                            dropReported = true
                            note('I', "${line.name} dropped after ${clock() - keyedSince}")
                        }
                        else -> Unit
                    }
                }
            } catch (e: IOException) {
                // Report the first failure; later ones stay silent until a raise succeeds.
                if (!failed) {
                    failed = true
                    note('W', "PTT: could not ${if (keyed) "raise" else "drop"} ${line.name}: ${e.message}")
                }
                if (keyed) {
                    // Audio must not be sent while the transmitter could not be keyed.
                    throw IllegalStateException("could not key the transmitter")
                }
                // A line that failed to drop may still be keyed: retry it soon, rather than
                // waiting for the watchdog at the end of the next over.
                watchdogFuture = executor.schedule({ dropKey() }, 250, TimeUnit.MILLISECONDS)
                return
            }
            if (keyed) {
                watchdogFuture = executor.schedule(
                        { dropKey() },
                        maxKeyMillis.coerceIn(this@PttController.maxKeyMillis, 10 * 60_000L),
                        TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    /**
     * Force the line low, trying up to three times. Called from the watchdog and from [close].
     */
    private fun dropKey() {
        synchronized(this) {
            if (keyed) {
                note(
                        'W',
                        "PTT: watchdog dropping ${line.name}: the transmitter was keyed for too long, " +
                                "or was still keyed at close",
                )
            }
            repeat(3) { attempt ->
                try {
                    line.setKeyed(false)
                    keyed = false
                    return
                } catch (e: IOException) {
                    note('W', "PTT: watchdog could not drop ${line.name} (attempt ${attempt + 1}): ${e.message}")
                }
            }
        }
    }

    /** Stop the watchdog and drop the line. The line is dead after this. */
    override fun close() {
        synchronized(this) {
            watchdogFuture?.cancel(false)
            watchdogFuture = null
            if (keyed) dropKey()
            // Unconditional: the line is released whether or not it was keyed.
            line.close()
        }
        executor.shutdownNow()
    }
}
