package net.torrerio.desktop

/** screencapture on a window id: the `-o` drops the window shadow. */
internal suspend inline fun windowShot(id: Int, file: String) =
    DevControl.run("screencapture", "-x", "-o", "-l", "$id", file)
