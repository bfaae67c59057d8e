package net.torrerio.desktop.feature

/**
 * LazyColumn `items` 的默认 contentType：恒为 null。
 */
internal object NoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type, so all items share one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
