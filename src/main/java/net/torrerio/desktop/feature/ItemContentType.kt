package net.torrerio.desktop.feature

/** 按下标取出列表项，再交给 [contentType] 求 LazyColumn 的 contentType。 */
internal class ItemContentType(
    private val contentType: (Piece) -> Any?,
    private val items: List<Piece>,
) : (Int) -> Any? {
    /**
     * Reads from the same list as ItemKey, so key and content type come from one item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
