package net.torrerio.desktop

/** Looks up the window-server id of the window matching [substring]; delegates to `DevShots.windowId`. */
internal suspend fun lookupWindowId(substring: String, small: Boolean): Int? = DevShots.windowId(substring, small)
