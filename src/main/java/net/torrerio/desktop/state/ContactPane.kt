package net.torrerio.desktop.state

/** The Contacts tab's pane — a contact's detail view, an edit form, or the new-contact form. */
sealed interface ContactPane {
    data class Detail(val id: String) : ContactPane
    /**
     * Defaults to an empty number for a form opened with nothing prefilled.
     */
    data class New(val number: String = "") : ContactPane
    data class Edit(val id: String) : ContactPane
}
