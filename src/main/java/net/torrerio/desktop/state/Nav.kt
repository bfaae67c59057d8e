package net.torrerio.desktop.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * App routing state: root [Tab]s, an in-call overlay covering everything, and popups over the whole
 * window. Transient flow state (which thread is open, call history filters, dialed digits) lives here too.
 */
class Nav {
    var tab by mutableStateOf(Tab.Keypad)
    var dialed by mutableStateOf("")

    // Calling — history filters and the call detail opened for a peer.
    var callFilter by mutableIntStateOf(0)
    var lineFilter by mutableStateOf<String?>(null)
    var callPeer by mutableStateOf<String?>(null)

    // Texting — thread selection, the blank "new message" composer, and per-thread drafts.
    var thread by mutableStateOf<String?>(null)
    var threadLine by mutableStateOf<String?>(null)
    var composing by mutableStateOf(false)
    var composeTo by mutableStateOf("")
    val drafts: SnapshotStateMap<String, String> = mutableStateMapOf()
    /**
     * Null whenever no thread is open; the line is carried along so the same peer on two lines
     * gives two keys.
     */
    val threadKey: ThreadKey? get() = thread?.let { ThreadKey.of(threadLine, it) }

    // Contacts
    var contact by mutableStateOf<ContactPane?>(null)

    // Settings
    var settingsPage by mutableStateOf<SettingsPage?>(null)

    // Popups
    var popup by mutableStateOf<Popup?>(null)

    // Settings page shown while signed out.
    var signedOutPage by mutableStateOf<SettingsPage?>(null)

    // Bumped to ask the active search field to take focus.
    var focusSearch by mutableIntStateOf(0)

    // In-call overlay.
    var showCall by mutableStateOf(false)

    /**
     * Every navigation call hides the in-call overlay so the chosen destination is actually
     * visible.
     */
    fun go(t: Tab) {
        tab = t
        showCall = false
    }

    fun openCall(peer: String) {
        tab = Tab.Calls
        callPeer = peer
        showCall = false
    }

    fun openThread(peer: String, line: String?) {
        tab = Tab.Messages
        composing = false
        thread = peer
        threadLine = line
        showCall = false
    }

    fun compose(to: String = "") {
        tab = Tab.Messages
        composeTo = to
        composing = true
        showCall = false
    }

    fun openContact(pane: ContactPane) {
        tab = Tab.Contacts
        contact = pane
        showCall = false
    }

    /** Clear the open texting state and leave the Messages tab. */
    fun closeTexting() {
        thread = null
        threadLine = null
        composing = false
        composeTo = ""
        // The Messages tab with nothing open is not a resting state here, so it falls through to
        // Calls; other tabs stay where they are.
        if (tab == Tab.Messages) tab = Tab.Calls
    }

    /**
     * Step back one level within the current tab. Returns true if something was closed, false if there is
     * nothing left to close. The in-call overlay outranks everything; then the tab's own drilldown is peeled
     * off in turn.
     */
    fun back(): Boolean = when {
        // The overlay is checked first so back always dismisses it before touching the tab
        // underneath, whatever drilldown that tab has open.
        showCall -> { showCall = false; true }
        tab == Tab.Calls && callPeer != null -> { callPeer = null; true }
        // The composer is closed before the thread, so a thread left selected underneath shows
        // again on the next back.
        tab == Tab.Messages && composing -> { composing = false; true }
        tab == Tab.Messages && thread != null -> { thread = null; true }
        // Leaving the edit form drops back to that contact's detail view rather than closing the
        // pane, so a second back is needed to clear it.
        tab == Tab.Contacts && contact is ContactPane.Edit -> { contact = ContactPane.Detail((contact as ContactPane.Edit).id); true }
        tab == Tab.Contacts && contact != null -> { contact = null; true }
        tab == Tab.Settings && settingsPage != null -> { settingsPage = null; true }
        else -> false
    }

    /** Forget all per-session navigation state and return to the Keypad tab. */
    fun reset() {
        tab = Tab.Keypad
        dialed = ""
        callFilter = 0; lineFilter = null; callPeer = null
        thread = null; threadLine = null; composing = false; composeTo = ""
        contact = null
        settingsPage = null
        showCall = false; popup = null
        // Drafts are cleared with everything else, so unsent text never carries over into the next
        // session.
        drafts.clear()
    }
}
