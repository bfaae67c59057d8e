package net.torrerio.desktop.feature

import com.torrerio.shared.model.Contact

/**
 * `key` lambda for the contact LazyColumn. Maps an item index to the caller's [key] selector
 * applied to the contact at that index.
 */
class ContactKey(
    private val key: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    /**
     * An index outside items throws; Compose requires each returned key be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
