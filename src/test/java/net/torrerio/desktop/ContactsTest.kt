/*
 * Drives the Contacts tab of a demo Store through the Compose UI and checks both the screen and
 * the Store's contacts list. openContacts must run first in each test: it shows the app, clicks
 * the tab and waits until the Store reports its contacts loaded. One test covers search by name,
 * digits and Latin spelling; the other takes one contact through add, favourite, edit and delete.
 */
package net.torrerio.desktop

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The Contacts tab of the signed-in demo account, driven as a user would. */
class ContactsTest {
    @get:Rule val rule = createComposeRule()

    private val store = demoStore()

    private fun openContacts() {
        rule.showApp(store)
        // hasClickAction selects the rail tab, since a non-clickable node with the same text also
        // exists.
        rule.onNode(hasText(tr("nav_contacts")) and hasClickAction()).performClick()
        rule.waitFor { store.contactsLoaded }
    }

    /**
     * Returns false instead of throwing, so it can sit inside waitFor conditions.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun contact(name: String) = store.contacts.firstOrNull { it.name == name }

    @Test fun listsAndSearches() {
        openContacts()
        assertEquals(9, store.contacts.size)
        rule.onNodeWithText("Anna Li").assertExists()
        rule.onNodeWithText("David Lin").assertExists()
        // The first text field is taken as the search box.
        val search = rule.onAllNodes(hasSetTextAction())[0]
        search.performTextInput("david")
        rule.waitFor { !shows("Anna Li") }
        rule.onNodeWithText("David Lin").assertExists()
        // Digits match the number, whatever its formatting.
        search.performTextReplacement("0173")
        rule.waitFor { shows("Anna Li") && !shows("David Lin") }
        // A Chinese name matches its Latin spelling.
        search.performTextReplacement("zhao")
        rule.waitFor { shows("赵磊") && !shows("Anna Li") }
    }

    @Test fun addEditFavouriteDelete() {
        openContacts()
        // The add button is the unlabelled icon nearest the non-clickable Contacts caption.
        rule.iconNear(hasText(tr("nav_contacts")) and !hasClickAction()).performClick()
        rule.onNodeWithText(tr("ac_title")).assertExists()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[1].performTextInput("Nora Diaz")
        fields[2].performTextInput("2135550100")
        rule.onNodeWithText(tr("save")).performClick()
        rule.waitFor { contact("Nora Diaz") != null }
        // The ten digits typed are stored in E.164 form, with +1 in front.
        assertEquals("+12135550100", contact("Nora Diaz")!!.number)
        // The new contact's detail opens, and the list holds it too.
        rule.waitFor { rule.onAllNodesWithText("Nora Diaz").fetchSemanticsNodes().size == 2 }

        // The unlabelled icon beside the Edit link sets the favourite flag.
        rule.iconNear(hasText(tr("edit"))).performClick()
        rule.waitFor { contact("Nora Diaz")!!.favorite }

        rule.onNodeWithText(tr("edit")).performClick()
        rule.onNodeWithText(tr("ec_title")).assertExists()
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("Nora Díaz Ruiz")
        rule.onNodeWithText(tr("save")).performClick()
        rule.waitFor { contact("Nora Díaz Ruiz") != null && shows("Nora Díaz Ruiz") }
        assertTrue(contact("Nora Díaz Ruiz")!!.favorite)
        // Ten is the nine seeded contacts plus the one added, so the edit replaced the contact
        // rather than adding a second one.
        assertEquals(10, store.contacts.size)

        rule.onNodeWithText(tr("edit")).performClick()
        rule.onNodeWithText(tr("ec_delete_contact")).performClick()
        rule.onNodeWithText(tr("delete")).performClick()
        rule.waitFor { contact("Nora Díaz Ruiz") == null && !shows("Nora Díaz Ruiz") }
        assertEquals(9, store.contacts.size)
    }
}
