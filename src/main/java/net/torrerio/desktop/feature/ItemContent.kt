/*
 * Renders one LazyColumn row, chosen by index from items. A Day piece becomes its label, centered
 * on a single line at size 12. A Run piece becomes a bubble group. That group gets the bubble
 * width and the store's statuses. It also gets a copy action, remembered per clipboard, and a
 * setter that records a message into the shared asking state.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.Dp

import com.torrerio.shared.model.Message

import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T

/**
 * LazyColumn 的 `itemContent`（按下标）。Day→居中日期分隔；Run→消息气泡组。
 */
internal class ItemContent(
    private val items: List<Piece>,
    private val bubble: Dp,
    private val store: Store,
    private val clipboard: ClipboardManager,
    private val asking: MutableState<Message?>,
) {
    /**
     * The LazyItemScope parameter is accepted but not used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        when (val p = items[index]) {
            is Piece.Day ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    T(p.label, 12, Pal.label, maxLines = 1)
                }
            is Piece.Run ->
                Run(
                    p,
                    bubble,
                    store.statuses,
                    remember(clipboard) { CopyMessage(clipboard) },
                    remember { SetAsking(asking) },
                )
        }
    }
}
