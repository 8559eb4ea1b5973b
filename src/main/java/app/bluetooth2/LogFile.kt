package app.bluetooth2

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap

/**
 * Holds the last maxLines lines in memory. The file may grow to twice that before it is rewritten
 * from memory.
 */
class LogFile private constructor(
    private val name: String,
    private val maxLines: Int,
) {
    // In-memory copy
    private val lines = ArrayDeque<String>(maxLines)

    // Disk state (Nulled while uninitialized)
    private var file: File? = null
    private var stream: FileOutputStream? = null
    /**
     * Counts lines currently in the file, including embedded newlines, not bytes.
     */
    private var linesInFile = 0

    // Adds a line to the buffer and appends it to the log file when one has been set.
    fun write(line: String) {
        synchronized(this) {
            addLine(line)
            file?.also { appendLine(it, line) }
        }
    }

    fun snapshot(): List<String> =
        synchronized(this) {
            lines.toList()
        }

    // Initializes the log file using the given context to locate the disk's cache folder.
    // Copies any lines received before initialization to the file.
    fun init(context: Context?) {
        synchronized(this) {
            // Ignore when already initialized
            if(file != null)
                // A null context or a failed cacheDir lookup leaves the file unset, so a later
                // call can retry.
                return

            // Gets the cache folder or gives up if failed to do so
            val cacheDir = try {
                context?.cacheDir
            } catch (_: Exception) {
                null
            } ?: return

            // Moves buffer contents to a new file
            file = File(File(cacheDir, "logs"), "$name.log")
            // Disk history is loaded first, so lines buffered before initialization follow it in
            // both memory and file.
            val saved = lines.toList()
            lines.clear()
            loadExisting(file!!)
            for(line in saved) {
                addLine(line)
                appendLine(file!!, line)
            }
        }
    }

    private fun rewriteFile(file: File) {
        closeStream()
        // Uses the in-memory lines, which already include the line being written, e.g. 4000 lines
        // shrink to at most 2000.
        linesInFile = lines.sumOf(::countLines)
        try {
            val parent = file.parentFile ?: return
            parent.mkdirs()
            // Writes a temporary file and renames it over the log, so a partial rewrite never
            // replaces the old file.
            val tmp = File(parent, "${file.name}.tmp")
            FileOutputStream(tmp).use { out ->
                out.write(lines.joinToString("", transform = { "$it\n" }).toByteArray())
            }
            if(!tmp.renameTo(file))
                tmp.delete()
        } catch(_: Exception) {
            // Disk unavailable; the lines still live in memory.
        }
    }

    private fun appendLine(file: File, line: String) {
        try {
            // Also rewrites when an open stream's file has been deleted, since appending would go
            // to the unlinked file.
            if((stream != null && !file.exists()) || linesInFile + countLines(line) > maxLines * 2)
                rewriteFile(file)
            else {
                (stream ?: openStream(file)).write((line + '\n').toByteArray())
                linesInFile += countLines(line)
            }
        } catch(_: Exception) {
            // Drops the stream; the next write reopens it.
            closeStream()
        }
    }

    private fun addLine(line: String) {
        // When full, the oldest line is dropped.
        if(lines.size >= maxLines)
            lines.removeFirst()
        lines.addLast(line)
    }

    private fun loadExisting(file: File) {
        try {
            if(!file.isFile)
                return

            // Oversized files are not parsed; the next write rewrites them.
            if(file.length() > (1 shl 22).toLong()) {
                linesInFile = maxLines * 2
                return
            }

            val text = file.readText()
            if(text.isEmpty())
                return
            // For example, "a\nb\n" splits into [a, b, ""]; dropping the empty tail leaves 2
            // lines.
            var split = text.split('\n')
            val endsWithNewline = text.endsWith('\n')
            if(endsWithNewline)
                split = split.dropLast(1)
            val saved = split.takeLast(maxLines)
            for(line in saved)
                addLine(line)
            // Without a trailing newline, the last line is partial, so a forced rewrite keeps the
            // next append from joining onto it.
            linesInFile = if(endsWithNewline) split.size else maxLines * 2
        } catch(_: Exception) {
            // Unreadable log contents are left behind; the next write replaces them.
            linesInFile = maxLines * 2
        }
    }

    private fun openStream(file: File): FileOutputStream {
        file.parentFile?.mkdirs()
        return FileOutputStream(file, /* append = */ true).also {
            stream = it
        }
    }

    private fun closeStream() {
        val opened = stream ?: return
        // Cleared before closing, so a failing close never leaves a stale stream behind.
        stream = null
        try {
            opened.close()
        } catch(_: Exception) {
        }
    }

    companion object {
        private val instances = HashMap<String, LogFile>()

        fun getOrCreate(name: String, maxLines: Int): LogFile =
            synchronized(instances) {
                // Later calls with the same name get the first instance, and their maxLines is
                // ignored.
                instances.getOrPut(name) { LogFile(name, maxLines) }
            }

        private fun countLines(line: String) =
            1 + line.count { it == '\n' }
    }
}
