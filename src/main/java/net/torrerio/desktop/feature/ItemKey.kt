package net.torrerio.desktop.feature

/**
 * 按下标取出列表项，再交给 [key] 求 LazyColumn 的 key。
 */
internal class ItemKey(
    private val key: (Piece) -> Any,
    private val items: List<Piece>,
) : (Int) -> Any {
    /**
     * items must be the same list the LazyColumn was given, or the index can point past its end.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
