package net.torrerio.desktop

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Line log written to `logs/torrerio.log` under the directory passed to [start]; every line is also
 *  printed to stdout in [Env.localOnly] or [Env.demo] runs. Write failures are ignored. */
object Log {
    @Volatile private var file: File? = null
    private val stamp = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")

    /** Uses `<dir>/logs/torrerio.log`, first moving it to `torrerio.1.log` when it is over 1 MB, keeping one
     *  old generation. Failures are ignored. */
    fun start(dir: File) {
        runCatching {
            val logDir = File(dir, "logs").apply { mkdirs() }
            val log = File(logDir, "torrerio.log")
            // Rotation happens only at start, so one run can grow the log past 1 MB.
            if (log.length() > 1_000_000) {
                // renameTo does not overwrite an existing target on every platform, so the old
                // generation is deleted first.
                File(logDir, "torrerio.1.log").delete()
                log.renameTo(File(logDir, "torrerio.1.log"))
            }
            file = log
        }
    }

    /** Debug line. */
    fun d(tag: String, message: String) = write("D", tag, message)

    /** Info line. */
    fun i(tag: String, message: String) = write("I", tag, message)

    /** Warning line. [error] adds only its class and message, not the stack trace. */
    fun w(tag: String, message: String, error: Throwable? = null) {
        val detail = if (error != null) " (${error.javaClass.simpleName}: ${error.message})" else ""
        write("W", tag, "$message$detail")
    }

    /**
     * Synchronized so lines from concurrent threads are never interleaved in the file or on
     * stdout.
     */
    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        val line = "${LocalDateTime.now().format(stamp)} $level $tag: $message"
        if (Env.localOnly || Env.demo) println(line)

        // Before start, file is null and lines reach only stdout, if anywhere.
        runCatching { file?.appendText("$line\n") }
    }
}
