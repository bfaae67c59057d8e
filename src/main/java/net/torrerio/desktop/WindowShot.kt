package net.torrerio.desktop

/** screencapture on a window id: the `-o` drops the window shadow. */
internal suspend inline fun windowShot(id: Int, rest: String) =
    DevControl.run(*arrayOf("screencapture", "-x", "-o", "-l", "$id", rest))
