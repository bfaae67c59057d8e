/*
 * Adapts a per-contact content-type selector into an index lambda by looking up items[index].
 */
package net.torrerio.desktop.feature

import com.torrerio.shared.model.Contact

class ContactContentType(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
