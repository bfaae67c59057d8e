/*
 * reloads texts twice after a send, at 2.5 s and 7.5 s.
 */
package net.torrerio.desktop.state

import kotlinx.coroutines.delay

suspend fun Store.reloadTextsAfterSend() {
    delay(2500)
    loadTexts()
    delay(5000)
    loadTexts()
}
