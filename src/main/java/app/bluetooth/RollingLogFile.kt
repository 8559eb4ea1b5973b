package app.bluetooth

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/** A log kept in memory and, once [init] has a cache directory, in logs/<name>.log there.
  *
  * Keeps the newest [maxLines] lines in memory. Lines logged before [init] are written to the
  * file then. The file may hold up to twice [maxLines] lines before it is rewritten from the
  * lines in memory. */
class RollingLogFile private constructor(private val name: String, private val maxLines: Int) {
    private val lines = ArrayDeque<String>(maxLines)
    private var logFile: File? = null
    private var stream: FileOutputStream? = null

    /** How many lines the file is counted as holding. */
    private var byteCount = 0

    fun init(context: Context?) {
        synchronized(this) {

            // A second init is ignored, so lines already moved to the file are not written twice.
            if (logFile != null) return

            val cacheDir =
                try {
                    context?.cacheDir
                } catch (_: Exception) {
                    null
                }

            // No context and there is nowhere to put a file: the log stays in memory and that is all.
            val dir = cacheDir ?: return
            val file = File(File(dir, "logs"), "$name.log")
            logFile = file
            // Lines logged before init are re-added after the file's lines, so they stay newest in
            // memory and in the file.
            val noticedBeforeInit = lines.toList()
            lines.clear()
            loadExisting(file)
            for (line in noticedBeforeInit) {
                addLine(line)
                appendLine(file, line)
            }
        }
    }

    /** Adds a line to memory and, after [init], to the file. */
    fun append(line: String): Unit = synchronized(this) {
        addLine(line)
        logFile?.let { appendLine(it, line) }
    }

    /** The lines held in memory, oldest first. */
    fun snapshot(): List<String> =
        synchronized(this) {

            lines.toList()
        }

    private fun addLine(line: String) {
        // maxLines must be at least one: at zero, removeFirst runs on an empty deque and throws.
        if (lines.size >= maxLines) lines.removeFirst()
        lines.addLast(line)
    }

    /** Adds one line to the file, or rewrites the file from memory when the open stream has lost
      * its file or the file would pass twice [maxLines] lines. */
    private fun appendLine(file: File, line: String) {
        try {
            // The file vanished under an open stream, so it is rebuilt from memory instead of
            // appended to.
            if (stream != null && !file.exists()) return rewriteFile(file)
            // Example: with maxLines 500 and the file counted at 999, a one-line entry makes 1000
            // and is written; the next rewrites.
            if (byteCount + lineCount(line) > maxLines * 2) return rewriteFile(file)
            val out = stream ?: openStream(file)
            out.write((line + "\n").toByteArray(Charsets.UTF_8))
            // A line holding one newline, like "a\nb", counts as two.
            byteCount += lineCount(line)
        } catch (_: Exception) {
            // On a write error the stream is closed; the next line opens it again
            closeStream()
        }
    }

    /** Closes the append stream, if one is open, ignoring errors. */
    private fun closeStream() {
        val out = stream ?: return
        stream = null
        try {
            out.close()
        } catch (_: Exception) {}
    }

    private fun loadExisting(file: File) {
        try {
            if (!file.isFile) return
            // A file this large is not read; it counts as full, so the next write rewrites it
            if (file.length() > 4_194_304L) {
                byteCount = maxLines * 2
                return
            }
            val text = file.readText(Charsets.UTF_8)
            if (text.isEmpty()) return

            var lines = text.split('\n')

            // A file that ends in a newline has no empty line of its own
            val endedOnLine = text.endsWith('\n')
            if (endedOnLine) lines = lines.dropLast(1)

            // A file bigger than it should be is trimmed again by the next write, not at boot
            for (line in lines.takeLast(maxLines)) addLine(line)
            // A last line without a newline counts as full, so the next write rewrites the file
            // rather than joining onto it.
            byteCount = if (endedOnLine) lines.size else maxLines * 2
        } catch (_: Exception) {
            // An unreadable file counts as full, so the next write replaces it.
            byteCount = maxLines * 2
        }
    }

    /** Opens the file for appending and keeps the stream for the lines that follow. */
    private fun openStream(file: File): FileOutputStream {
        file.parentFile?.mkdirs()
        return FileOutputStream(file, true).also { stream = it }
    }

    /** Closes the stream and replaces the file with the lines held in memory, written to a
      * temporary file first and renamed over it. */
    private fun rewriteFile(file: File) {
        closeStream()
        // The count starts from the lines in memory, which become the whole file.
        byteCount = lines.fold(0, { total, line -> total + lineCount(line) })
        try {
            val dir = file.parentFile ?: return
            dir.mkdirs()
            val tmp = File(dir, "${file.name}.tmp")
            // Writing a temporary file first means a failure part way leaves the old file whole.
            FileOutputStream(tmp).use { out ->
                out.write(
                    lines.joinToString(separator = "", transform = { it + "\n" }).toByteArray(Charsets.UTF_8)
                )
            }

            // A failed rename leaves the old file in place and drops the temporary one.
            if (!tmp.renameTo(file)) tmp.delete()
        } catch (_: Exception) {
            // Write errors are ignored; the lines stay in memory.
        }
    }

    /** One instance per name in the process. */
    companion object LogFileFactory {
        private val instances = HashMap<String, RollingLogFile>()

        /** The number of lines in [line]: one more than its newlines. */
        private fun lineCount(line: String): Int {
            var newlines = 0
            for (character in line) if (character == '\n') newlines++
            return 1 + newlines
        }

        /** The log for [name], made with [maxLines] the first time that name is asked for. */
        fun getOrCreate(name: String, maxLines: Int): RollingLogFile =
            synchronized(instances) {
                // A later call with another maxLines gets the first instance unchanged.
                instances.getOrPut(name) { RollingLogFile(name, maxLines) }
            }
    }
}
