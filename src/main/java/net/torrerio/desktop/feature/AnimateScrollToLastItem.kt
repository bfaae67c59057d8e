/*
 * Suspends while animating the list state to index list.size with zero offset.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.lazy.LazyListState

/**
 * 平滑滚动到列表末尾（带动画），参见 [scrollToLastItem]。
 */
internal suspend fun animateScrollToLastItem(state: LazyListState, list: List<Piece>) {
    state.animateScrollToItem(list.size, 0)
}
