/*
 * Stores a message into shared mutable state, so Compose readers of asking recompose.
 */
package net.torrerio.desktop.feature

import androidx.compose.runtime.MutableState

import com.torrerio.shared.model.Message

/** 把该消息记为当前提问对象。 */
internal class SetAsking(private val asking: MutableState<Message?>) : (Message) -> Unit {
    override fun invoke(message: Message) {
        asking.value = message
    }
}
