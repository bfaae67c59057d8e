package net.torrerio.desktop.os

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import net.torrerio.desktop.Env
import net.torrerio.desktop.state.Notifier

/**
 * Posts notices to [messages] for the tray to display; in local-only mode each notice
 * is also printed to stdout.
 */
class TrayNotifier : Notifier {

    /**
     * tryEmit never suspends; with no subscribers or a full 16-slot buffer, the notice is dropped.
     */
    private val _messages = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 16)
    val messages: Flow<Pair<String, String>> = _messages

    override fun post(title: String, body: String) {
        if (Env.localOnly) println("notice: $title | ${body.take(80)}")
        // Bodies are cut to 240 characters for display and to 80 for the console line.
        _messages.tryEmit(title to body.take(240))
    }
}
