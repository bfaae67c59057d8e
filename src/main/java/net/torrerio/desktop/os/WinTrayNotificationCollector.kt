/*
 * Forwards each emitted pair to WinTrayIcon.notify, passing the first and second elements in
 * order.
 */
package net.torrerio.desktop.os

import kotlinx.coroutines.flow.FlowCollector

class WinTrayNotificationCollector(private val tray: WinTrayIcon) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        tray.notify(value.first, value.second)
    }
}
