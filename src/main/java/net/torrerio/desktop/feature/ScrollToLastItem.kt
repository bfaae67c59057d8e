/*
 * Jumps to index list.size without animation, suspending until done.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.lazy.LazyListState

/**
 * 直接跳到列表末尾（无动画）。
 */
internal suspend fun scrollToLastItem(state: LazyListState, list: List<Piece>) {
    state.scrollToItem(list.size, 0)
}
