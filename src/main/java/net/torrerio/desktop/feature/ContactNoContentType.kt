/*
 * Returns null for every item, so all items share one content type.
 */
package net.torrerio.desktop.feature

@Suppress("ktlint:standard:function-naming")
object ContactNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
