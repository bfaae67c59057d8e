/*
 * Drives the sign-in screen of a demo Store through the Compose test rule, the way a user would:
 * typing into the text fields and clicking the sign-in button. It covers a refused password, a
 * plain sign-in, and an account that must pick a line before it counts as signed in.
 */
package net.torrerio.desktop

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The sign-in screen of a demo start, driven as a user would. */
class SignInTest {
    @get:Rule val rule = createComposeRule()

    /**
     * JUnit builds a new instance for each test, so every test starts with its own signed-out demo
     * Store.
     */
    private val store = demoStore(signedIn = false)

    /**
     * The first editable field takes the account and the second the password. An empty password is
     * not typed at all, so that field stays blank when the button is clicked.
     */
    private fun enter(account: String, password: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(account)
        if (password.isNotEmpty()) fields[1].performTextInput(password)
        rule.onNodeWithText(tr("sign_in_cta")).performClick()
    }

    @Test fun blankPasswordIsDenied() {
        rule.showApp(store)
        enter("demo", "")
        // The same words are the field's placeholder.
        rule.onNode(hasText(tr("login_need_password")) and !hasSetTextAction()).assertExists()
        // Spaces pass the form's check and are refused by the account.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("   ")
        rule.onNodeWithText(tr("sign_in_cta")).performClick()
        // Three spaces pass the form's own blank check, so the request goes through and the
        // account refuses it.
        rule.waitFor { rule.onAllNodesWithText(tr("login_err_denied")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(store.signedIn)
    }

    @Test fun demoSignsIn() {
        rule.showApp(store)
        enter("demo", "demo")
        rule.waitFor { store.signedIn }
        rule.onNodeWithText(tr("nav_contacts")).assertExists()
    }

    @Test fun pickAccountChoosesALine() {
        rule.showApp(store)
        enter("pick-me", "demo")
        // This account asks for a line first: choosing becomes non-null while signedIn stays false
        // until a line is picked and "line_use" is clicked.
        rule.waitFor { store.choosing != null }
        rule.onNodeWithText(tr("line_pick_title")).assertExists()
        assertFalse(store.signedIn)
        rule.onNodeWithText("(213) 555-0107").performClick()
        rule.onNodeWithText(tr("line_use")).performClick()
        rule.waitFor { store.signedIn }
        assertTrue(store.choosing == null)
    }
}
