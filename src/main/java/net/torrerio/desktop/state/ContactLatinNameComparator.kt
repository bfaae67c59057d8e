package net.torrerio.desktop.state

import com.torrerio.shared.model.Contact

import net.torrerio.desktop.ui.latinKey

/** Orders contacts by the Latin-folded key of their name. */
internal class ContactLatinNameComparator : Comparator<Contact> {
    /**
     * Names with the same Latin key compare equal, so their order depends on the sort.
     */
    override fun compare(a: Contact, b: Contact): Int = compareValues(latinKey(a.name), latinKey(b.name))
}
