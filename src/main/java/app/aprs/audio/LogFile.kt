package app.aprs.audio

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * The diagnostic log, kept in memory and persisted as it grows.
 *
 * The file is opened once and every line is appended as it happens, so what was logged before a
 * crash is still on disk. Errors writing the file are swallowed: the log must never become a
 * failure in the thing it records.
 */
class LogFile private constructor(
        private val name: String,
        private val maxLines: Int,
) {

    companion object {
        /** One instance per name. */
        private val sessions = HashMap<String, LogFile>()

        /** A file larger than this is not loaded, and the first append rewrites it - see [loadExisting]. */
        private const val MAX_LOG_BYTES = 4 * 1024 * 1024L

        fun getOrCreate(name: String, maxLines: Int): LogFile = synchronized(sessions) {
            sessions.getOrPut(name) { LogFile(name, maxLines) }
        }

        /** Lines a log line takes in the file, counting its embedded newlines. */
        private fun lineCountOf(line: String): Int {
            var count = 1
            for (ch in line) if (ch == '\n') count++
            return count
        }
    }

    private val lines = ArrayDeque<String>(maxLines)

    /** Line count of the file as this instance tracks it; past twice the cap the file is rewritten. */
    private var size = 0

    /** The file is held open between appends. */
    private var file: File? = null
    private var stream: FileOutputStream? = null

    /** Fill [lines] from the file at startup, without appending anything. */
    private fun loadExisting(crash: File) {
        try {
            if (!crash.isFile) return
            // Too large to load: size is set past the threshold so the first line rewrites the file.
            if (crash.length() > MAX_LOG_BYTES) {
                size = maxLines * 2
                return
            }
            val text = crash.readText(Charsets.UTF_8)
            if (text.isEmpty()) return
            val parts = text.split('\n')
            val endsWithNewline = text.endsWith('\n')
            val trimmed = if (endsWithNewline) parts.dropLast(1) else parts
            for (line in trimmed.takeLast(maxLines)) addLine(line)
            // A file that does not end with a newline makes the first append rewrite it.
            size = if (endsWithNewline) trimmed.size else maxLines * 2
        } catch (e: Exception) {
            // The count cannot be trusted: make the first append rewrite the file.
            size = maxLines * 2
        }
    }

    private fun openStream(crash: File): FileOutputStream {
        crash.parentFile?.mkdirs()
        return FileOutputStream(crash, true).also { stream = it }
    }

    private fun closeStream() {
        val s = stream ?: return
        stream = null
        try { s.close() } catch (e: Exception) {}
    }

    /** The one place a line enters memory, so the list can never hold more than the cap. */
    private fun addLine(line: String) {
        if (lines.size >= maxLines) lines.removeFirst()
        lines.addLast(line)
    }

    /** Full rewrite: temp file, then rename. */
    private fun rewrite(crash: File) {
        closeStream()
        size = lines.sumOf(::lineCountOf)
        try {
            val dir = crash.parentFile ?: return
            dir.mkdirs()
            val tmp = File(dir, crash.name + ".tmp")
            FileOutputStream(tmp).use { it.write(lines.joinToString("") { l -> "$l\n" }.toByteArray(Charsets.UTF_8)) }
            if (!tmp.renameTo(crash)) {
                tmp.delete()
            }
        } catch (e: Exception) {
            // A failed rewrite must never stop the session it records.
        }
    }

    /** Open the file in the cache directory. A no-op once it is open. */
    @Synchronized
    fun start(context: Context?) {
        if (file != null) return
        val dir = try { context?.cacheDir } catch (e: Exception) { null } ?: return
        val crash = File(File(dir, "logs"), "$name.log")
        file = crash
        // Keep anything logged before the file was opened.
        val early = lines.toList()
        lines.clear()
        loadExisting(crash)
        for (line in early) {
            addLine(line)
            appendLine(crash, line)
        }
    }

    @Synchronized
    fun log(line: String) {
        addLine(line)
        val crash = file ?: return
        appendLine(crash, line)
    }

    /** The log as it stands. */
    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    /**
     * Append one line to the file, or rewrite the file from memory once it would pass twice the
     * cap or was removed while the stream was open.
     */
    private fun appendLine(crash: File, line: String) {
        try {
            if (stream == null || crash.exists()) {
                if (size + lineCountOf(line) <= maxLines * 2) {
                    (stream ?: openStream(crash)).write("$line\n".toByteArray(Charsets.UTF_8))
                    size += lineCountOf(line)
                    return
                }
            }
            rewrite(crash)
        } catch (e: Exception) {
            // A log that stops writing must not become a failure in the thing it logs.
            closeStream()
        }
    }
}
