/*
 * Looks up a window id, passing true only for the word shotsmall.
 */
package net.torrerio.desktop

internal suspend inline fun windowIdOf(word: String) = DevControl.windowId(word == "shotsmall")
