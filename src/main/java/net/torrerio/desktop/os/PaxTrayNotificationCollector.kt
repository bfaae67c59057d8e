/*
 * Turns each emitted pair into a system notification on the Compose tray.
 */
package net.torrerio.desktop.os

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.flow.FlowCollector

class PaxTrayNotificationCollector(private val tray: TrayState) :
    FlowCollector<Pair<String, String>> {
    /**
     * The pair's first element becomes the notification title and the second becomes its message.
     */
    override suspend fun emit(value: Pair<String, String>) = tray.sendNotification(
        Notification(value.first, value.second),
    )
}
