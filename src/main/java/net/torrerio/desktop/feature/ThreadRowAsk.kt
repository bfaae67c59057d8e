/*
 * Click handler that, when invoked, sets the shared asking state to its thread, replacing any
 * thread held before.
 */
package net.torrerio.desktop.feature

import androidx.compose.runtime.MutableState

import net.torrerio.desktop.state.TextThread

internal class ThreadRowAsk(
    private val t: TextThread,
    private val asking: MutableState<TextThread?>,
) : () -> Unit {
    override fun invoke() {
        asking.value = t
    }
}
