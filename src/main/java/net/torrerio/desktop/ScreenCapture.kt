package net.torrerio.desktop

import java.io.File

/** Captures the window with window-server id [id] to `<out>/<name>.png` using macOS `screencapture`
 *  (`-x` no sound, `-o` no shadow, `-l` window id). Returns the command's output. */
internal suspend fun captureScreen(id: Int, out: File, name: String): String? = DevShots.exec(
    "screencapture",
    "-x", "-o", "-l", id.toString(), File(out, "$name.png").path,
)
