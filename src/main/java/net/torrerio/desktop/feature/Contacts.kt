/*
 * Compose screens for contacts: a searchable list grouped by index letter, and a pane that shows
 * either one contact's detail or an add/edit form. Both read the Store from LocalStore and its
 * nav, and nav.contact is the shared state that decides what the pane shows and which row counts
 * as selected. The form writes through the store's add, update and delete calls. Their callbacks
 * clear a busy flag and then move nav.contact to the next pane. The functions at the end are small
 * layout and input pieces reused by these screens.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Contact
import net.torrerio.desktop.state.ContactPane
import net.torrerio.desktop.state.Nav
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Ic
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.Toast
import net.torrerio.desktop.ui.Bar
import net.torrerio.desktop.ui.Btn
import net.torrerio.desktop.ui.Empty
import net.torrerio.desktop.ui.Field
import net.torrerio.desktop.ui.Hairline
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Loading
import net.torrerio.desktop.ui.PaxDialog
import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.Scroll
import net.torrerio.desktop.ui.SearchField
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.indexLetter
import net.torrerio.desktop.ui.latinKey
import net.torrerio.desktop.ui.numberKey
import net.torrerio.desktop.ui.prettyNumber

/**
 * A contact matches the query in one of three ways: its lowercased name contains the trimmed,
 * lowercased query; its latinKey form with spaces removed contains the query with spaces removed;
 * or the digits of its number contain the query's digits. For example, the query "+1 (555)" keeps
 * the digits "1555", so a number "+1 555 0100" (digits "15550100") matches. A blank query keeps
 * the whole list.
 */
@Composable
fun ContactList(wide: Boolean) {
    val store = LocalStore.current
    val nav = store.nav
    var q by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // The effect restarts whenever nav.focusSearch changes, and it only asks for focus once the
    // counter is positive. runCatching drops the exception requestFocus throws when the field is
    // not attached yet.
    LaunchedEffect(nav.focusSearch) {
        if (nav.focusSearch > 0) runCatching { focus.requestFocus() }
    }

    val needle = q.trim().lowercase()
    val digits = needle.filter { it.isDigit() }
    // Digit matching applies only when the query holds at least one digit, so a text-only query
    // never matches every number.
    val matched = if (needle.isEmpty()) store.contacts else store.contacts.filter { c ->
        c.name.lowercase().contains(needle) ||
                latinKey(c.name).replace(" ", "").contains(needle.replace(" ", "")) ||
                (digits.isNotEmpty() && c.number.filter { it.isDigit() }.contains(digits))
    }
    // The selected id comes from the Detail or the Edit pane and is null while a new contact is
    // being made. It is passed to every row.
    val selId = (nav.contact as? ContactPane.Detail)?.id ?: (nav.contact as? ContactPane.Edit)?.id

    Column(Modifier.fillMaxSize()) {
        // While store.smsOpen is true the search field gets no key handler, so Enter is not
        // swallowed by searchKey.
        ListHeader(
            title = tr("nav_contacts"),
            trailing = {
                IconBtn(Ico.plus, { nav.openContact(ContactPane.New()) }, size = 30.dp, iconSize = 15.dp, bg = Pal.blue, tint = Pal.white)
            },
            search = {
                SearchField(q, { q = it }, tr("lite_search_contacts"), focusRequester = focus,
                    onKey = if (store.smsOpen) null else searchKey)
            },
        )
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                // The loading state wins over the empty state, so an unloaded store never shows
                // "no contacts". The empty sub-line appears only when there is no query.
                !store.contactsLoaded -> Loading()
                matched.isEmpty() -> Empty(tr("lite_empty_contacts"), if (needle.isEmpty()) tr("desk_empty_contacts_sub") else null)
                else -> {
                    // The "#" group sorts after all letters
                    val grouped = remember(matched) {
                        // remember compares its key with equals, so grouping and sorting run again
                        // only when the filtered contacts actually differ, not on every
                        // recomposition. "~" sorts after every ASCII letter, which is why it
                        // stands in for "#".
                        matched.groupBy { indexLetter(it.name) }
                            .toSortedMap(compareBy { if (it == "#") "~" else it })
                    }
                    val ls = rememberLazyListState()
                    LazyColumn(state = ls, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 10.dp)) {
                        for ((letter, people) in grouped) {
                            // Each letter appears once in the sorted map, so header keys are
                            // unique among themselves.
                            item(key = "h-$letter") { GroupHeader(letter) }
                            // A row builder is made once per letter group and then called with
                            // each index in that group.
                            val row = ContactItem(people, nav, wide, selId)
                            items(people.size, ContactKey({ it.id }, people), ContactContentType(ContactNoContentType, people)) { i -> row(this, i) }
                        }
                    }
                    // Bar is drawn in the same Box as the list and shares its LazyListState, so it
                    // follows the list's scroll position.
                    Bar(ls)
                }
            }
        }   // inner Box
    }   // outer Column
}

/**
 * The pane follows nav.contact. Detail and Edit look the id up in store.contacts and fall back to
 * the placeholder if it is gone, for example after a delete. New passes its number through as the
 * form's prefill. A null onBack means no back button in the header.
 */
@Composable
fun ContactsContent(onBack: (() -> Unit)?) {
    val store = LocalStore.current
    val nav = store.nav
    when (val cp = nav.contact) {
        is ContactPane.Detail -> {
            val c = store.contacts.firstOrNull { it.id == cp.id }
            if (c != null) ContactDetail(c, onBack) else Empty(tr("desk_pick_contact"))
        }
        is ContactPane.New -> ContactForm(null, cp.number, onBack)
        is ContactPane.Edit -> {
            val c = store.contacts.firstOrNull { it.id == cp.id }
            if (c != null) ContactForm(c, "", onBack) else Empty(tr("desk_pick_contact"))
        }
        null -> Empty(tr("desk_pick_contact"))
    }
}

@Composable
private fun ContactDetail(c: Contact, onBack: (() -> Unit)?) {
    val store = LocalStore.current
    val nav = store.nav
    val clip = LocalClipboardManager.current
    // A call counts as linked when numberKey gives the same result for its peer number and for the
    // contact's number. This count drives the calls row below.
    val linked = store.calls.count { numberKey(it.peerNumber) == numberKey(c.number) }

    Column(Modifier.fillMaxSize()) {
        PaneHeader(onBack, {}) {
            IconBtn(if (c.favorite) Ico.starFilled else Ico.star, {
                // The star toggle saves at once with sync = true and no callback, so the icon only
                // changes when the store's contact list updates.
                store.updateContact(c, c.name, c.number, !c.favorite, sync = true)
            }, iconSize = 18.dp, tint = if (c.favorite) Color(0xFFF59E0B) else Pal.chevron)
            Btn(tr("edit"), { nav.contact = ContactPane.Edit(c.id) }, bg = Pal.white, fg = Pal.blue, height = 34.dp,
                shape = RoundedCornerShape(17.dp), fontSp = 13, padH = 14.dp, border = Pal.border)
        }
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(horizontal = 24.dp, vertical = 24.dp)) {
            Column(readable(Modifier.align(Alignment.CenterHorizontally)), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(avatarText(c.name, c.number), size = 72.dp, colorSeed = c.name)
                Spacer(Modifier.height(12.dp))
                T(if (c.name.isBlank()) prettyNumber(c.number) else c.name, 22, Pal.ink, bold, maxLines = 1)
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Btn(tr("call"), { store.call(c.number) }, bg = Pal.callGreen, height = 36.dp, shape = RoundedCornerShape(18.dp),
                        fontSp = 13, padH = 16.dp, icon = Ico.phoneFilled)
                    // Messaging appears only when store.smsOpen is true, matching the search key
                    // rule in the list.
                    if (store.smsOpen) Btn(tr("lite_msg_short"), { store.openThread(c.number) }, bg = Pal.white, fg = Pal.iconInk,
                        height = 36.dp, shape = RoundedCornerShape(18.dp), padH = 16.dp, fontSp = 13, icon = Ico.chat, border = Pal.border)
                    // The clipboard gets the prettyNumber form, not the raw stored number, and a
                    // toast confirms the copy.
                    Btn(tr("lite_copy"), { clip.setText(AnnotatedString(prettyNumber(c.number))); Toast.show(Strings.t("lite_copied")) },
                        bg = Pal.white, fg = Pal.iconInk, height = 36.dp, shape = RoundedCornerShape(18.dp), padH = 16.dp, fontSp = 13,
                        icon = Ico.copy, border = Pal.border)
                }
                Spacer(Modifier.height(24.dp))
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, Pal.line, RoundedCornerShape(12.dp))) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        T(tr("lite_phone"), 12, Pal.label); T(prettyNumber(c.number), 15, Pal.ink, maxLines = 1)
                    }
                    // The calls row and its hairline appear only when at least one call is linked.
                    // Clicking it opens the calls view for this number.
                    if (linked > 0) {
                        Hairline()
                        RowBox(onClick = { nav.openCall(c.number) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp)) { CallCount(linked) }
                    }
                }
            }
        }
    }
}

/**
 * Serves both add (orig is null) and edit. Name and number are remembered with orig?.id as the
 * key, so opening another contact resets the fields. The number also resets when the prefill
 * changes, and it starts out already run through prettyNumber.
 */
@Composable
private fun ContactForm(orig: Contact?, prefill: String, onBack: (() -> Unit)?) {
    val store = LocalStore.current
    val nav = store.nav
    var name by remember(orig?.id) { mutableStateOf(orig?.name ?: "") }
    var number by remember(orig?.id, prefill) { mutableStateOf(prettyNumber(orig?.number ?: prefill)) }
    var busy by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    val focusName = remember { FocusRequester() }

    // Each newly opened form puts the cursor in the name field. runCatching covers the case where
    // the field is not attached yet.
    LaunchedEffect(orig?.id) { runCatching { focusName.requestFocus() } }
    // Saving needs a non-blank name and at least three digits anywhere in the number. "12-3"
    // passes; "12" does not. Nothing can be saved while a save or delete is still running.
    val canSave = name.isNotBlank() && number.count { it.isDigit() } >= 3 && !busy

    // Cancel and a finished edit return to that contact's detail. Cancelling a new contact clears
    // the pane.
    fun closeForm() {
        nav.contact = if (orig != null) ContactPane.Detail(orig.id) else null
    }

    fun doSave() {
        // Pressing Enter in either field calls doSave directly, skipping the Save button's enabled
        // state, so the check is repeated here.
        if (!canSave) return
        busy = true
        if (orig == null) store.addContact(name, number) { ok ->
            busy = false
            if (ok) {
                // The add callback only reports success, so the new contact is found by number key
                // and trimmed name. If none matches, the pane is cleared.
                val added = store.contacts.firstOrNull { numberKey(it.number) == numberKey(number) && it.name == name.trim() }
                nav.contact = added?.let { ContactPane.Detail(it.id) }
            }
        } else store.updateContact(orig, name, number) { ok ->
            busy = false; if (ok) closeForm()
        }
    }

    Column(Modifier.fillMaxSize()) {
        PaneHeader(onBack, { T(tr(if (orig == null) "ac_title" else "ec_title"), 16, Pal.ink, bold, maxLines = 1) }) {
            Btn(tr("cancel"), { closeForm() }, bg = Pal.white, fg = Pal.iconInk, height = 34.dp, shape = RoundedCornerShape(17.dp),
                fontSp = 13, padH = 14.dp, border = Pal.border)
            Btn(tr("save"), { doSave() }, height = 34.dp, shape = RoundedCornerShape(17.dp), fontSp = 13, padH = 16.dp,
                enabled = canSave, busy = busy)
        }
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(horizontal = 24.dp, vertical = 24.dp)) {
            // The form uses a 420dp cap, narrower than the detail view's default.
            Column(readable(Modifier.align(Alignment.CenterHorizontally), 420.dp)) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Avatar(avatarText(name, number), size = 72.dp, colorSeed = name)
                }
                Spacer(Modifier.height(22.dp))
                T(tr("lite_name"), 12, Pal.iconInk, semi)
                Spacer(Modifier.height(6.dp))
                Field(name, { name = it }, tr("lite_name_hint"), modifier = Modifier.fillMaxWidth(), focusRequester = focusName, onSubmit = { doSave() })
                Spacer(Modifier.height(14.dp))
                T(tr("lite_phone"), 12, Pal.iconInk, semi)
                Spacer(Modifier.height(6.dp))
                Field(number, { number = it }, tr("lite_phone_hint"), modifier = Modifier.fillMaxWidth(),
                    onSubmit = { doSave() })
                if (orig != null) {
                    Spacer(Modifier.height(28.dp))
                    Btn(tr("ec_delete_contact"), { askDelete = true }, modifier = Modifier.fillMaxWidth(), bg = Pal.white, fg = Pal.red,
                        height = 42.dp, icon = Ico.trash, iconSize = 15.dp, border = Pal.line)
                }
            }
        }
    }
    if (askDelete && orig != null) {
        // The dialog reuses busy for its confirm spinner. It closes whether or not the delete
        // worked, and it clears the pane only on success.
        PaxDialog(tr("ec_delete_contact"), body = {}, onDismiss = { askDelete = false },
            confirmLabel = tr("delete"), onConfirm = { busy = true; store.deleteContact(orig) { ok -> busy = false; askDelete = false; if (ok) nav.contact = null } },
            cancelLabel = tr("cancel"), danger = true, confirmBusy = busy)
    }
}

/** A list pane's top: title with its action, the search field below. */
@Composable
fun ListHeader(title: String, trailing: @Composable () -> Unit, search: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 12.dp, top = 14.dp, bottom = 10.dp)) {
        // The fixed 32dp height keeps the title row the same height whether or not the trailing
        // slot draws anything.
        Row(Modifier.fillMaxWidth().height(32.dp), verticalAlignment = Alignment.CenterVertically) {
            T(title, 20, Pal.ink, bold, Modifier.weight(1f), maxLines = 1)
            trailing()
        }
        Spacer(Modifier.height(10.dp))
        search()
    }
}

/** The index letter above each run of contacts. */
@Composable
fun GroupHeader(letter: String) {
    T(letter, 12, Pal.muted, semi, Modifier.padding(start = 10.dp, top = 10.dp, bottom = 4.dp))
}

/** A detail pane's top bar: back (narrow layout only), title, then the actions at the right. */
@Composable
fun PaneHeader(onBack: (() -> Unit)?, title: @Composable RowScope.() -> Unit, actions: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) { IconBtn(Ico.back, onBack, size = 34.dp); Spacer(Modifier.width(6.dp)) }
            // The weighted title row takes the space left over, which pushes the actions to the
            // right edge and makes a long title give way first.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = title)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
        }
        Hairline()
    }
}

/** The contact's call-history row: "Calls", how many, and a chevron to open them. */
@Composable
fun CallCount(count: Int) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Ic(Ico.clock, 16.dp, Pal.iconInk)
        Spacer(Modifier.width(10.dp))
        T(tr("nav_calls"), 14, Pal.ink, modifier = Modifier.weight(1f), maxLines = 1)
        T(count.toString(), 13, Pal.label, medium)
        Spacer(Modifier.width(6.dp))
        Ic(Ico.chevronRight, 14.dp, Pal.chevron)
    }
}

/** Full width up to [maxWidth], so text on a wide window keeps a readable line length. */
fun readable(modifier: Modifier, maxWidth: Dp = 560.dp): Modifier = modifier.widthIn(max = maxWidth).fillMaxWidth()

/**
 * Search keys: Enter is taken by the search box itself, since the list already follows the query
 * and there is nothing to submit.
 */
val searchKey: (KeyEvent) -> Boolean = { e ->
    e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)
}

/** A contact row's click: open that contact's detail. */
fun contactClick(nav: Nav, c: Contact): () -> Unit = { nav.openContact(ContactPane.Detail(c.id)) }
