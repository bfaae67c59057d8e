package net.torrerio.desktop.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide toast: call [show] from anywhere (viewmodel / composable); the latest
 * message is published through [current] for the shell to render.
 */
object Toast {
    internal data class Msg(
        val text: String,
        /** true → shown for the longer duration. */
        val long: Boolean,
        val id: Long = System.nanoTime(),
    )

    internal val current = MutableStateFlow<Msg?>(null)

    fun show(text: String, long: Boolean = false) {
        /**
         * Replaces any pending message; only the latest survives.
         */
        current.value = Msg(text, long)
    }
}
