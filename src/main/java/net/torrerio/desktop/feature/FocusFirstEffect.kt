package net.torrerio.desktop.feature

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// 聚焦第一个字段 / Focus the first field, ignoring any failure.
internal class FocusFirstEffect(private val first: FocusRequester) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope) {
        // A requester not yet attached to a field throws here; that error is dropped.
        runCatching { first.requestFocus() }
    }

}
