/*
 * Renders the signed-out screen, the dialogs that can appear over it, and small helpers that turn
 * line, member and plan states into localized words and colours. SignedOut reads the shared store
 * from LocalStore. It shows either a full-page legal page, when nav.signedOutPage is set, or the
 * sign-in form. The form validates its input locally, then calls the store's signIn in a coroutine
 * and shows the message that comes back. After the form it adds the line picker when choosing is
 * set, the ended-session notice when endedCode is set, and the forgot-password hint when nav.popup
 * is Forgot.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.LineState
import com.torrerio.shared.model.MemberState
import kotlinx.coroutines.launch
import net.torrerio.desktop.os.MarkPainter
import net.torrerio.desktop.state.Popup
import net.torrerio.desktop.state.SettingsPage
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.tr
import net.torrerio.desktop.ui.heavy
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.Btn
import net.torrerio.desktop.ui.ChoiceList
import net.torrerio.desktop.ui.Field
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Link
import net.torrerio.desktop.ui.PaxDialog
import net.torrerio.desktop.ui.DialogText

/**
 * 登出狀態的登入頁：標記、帳號、密碼（可切換顯示）、忘記密碼、登入，底下是服務條款與
 * 隱私權政策連結。另外負責選線對話框、登出通知與忘記密碼提示。
 */
@Composable
internal fun SignedOut() {
    // All navigation and session state this screen reads or writes lives in this store, so setting
    // its fields here changes what the next composition shows.
    val s = LocalStore.current

    // 有法律頁要看時整頁顯示它，關閉後回到登入表單。
    s.nav.signedOutPage?.let { page ->
        Box(
            Modifier.fillMaxSize().background(Pal.white),
            contentAlignment = Alignment.TopStart,
        ) {
            LegalPage(page) { s.nav.signedOutPage = null }
        }
        // Returning before the remember calls means the form's state is not composed while a legal
        // page is open, so typed input starts empty again when the page closes.
        return
    }

    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // 進頁面時把焦點放在帳號欄。
    val focus = remember { FocusRequester() }
    // runCatching keeps a failed focus request, for example one made before the field is attached,
    // from breaking the screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // The messages are read during composition so that go(), which runs from callbacks, can use
    // them.
    val needAccount = tr("login_need_account")
    val needPassword = tr("login_need_password")

    // The busy check stops Enter in either field and the button from starting a second sign-in
    // while one is running. The account is checked with isBlank, so "  " gives needAccount. The
    // password only needs to be non-empty, so a password made of spaces is sent.
    fun go() {
        if (busy) return
        if (account.isBlank()) { error = needAccount; return }
        if (password.isEmpty()) { error = needPassword; return }
        busy = true; error = null
        scope.launch {
            // signIn 的結果（錯誤訊息或 null）寫回 error，再解除 busy。
            error = s.signIn(account, password)
            busy = false
        }
    }

    Box(
        Modifier.fillMaxSize().background(Pal.listBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(horizontal = 28.dp).widthIn(max = 360.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mark(44.dp)
                Spacer(Modifier.width(12.dp))
                T("TorreRio", 24, Pal.ink, heavy, maxLines = 1, spacing = -0.3f)
            }
            Spacer(Modifier.height(30.dp))
            T(tr("login_title"), 22, Pal.ink, heavy, lineHeight = 30f, spacing = -0.2f)
            Spacer(Modifier.height(6.dp))
            T(tr("login_sub"), 13, Pal.label, lineHeight = 19f)

            Spacer(Modifier.height(24.dp))
            T(tr("login_account"), 12, Pal.iconInk, semi)
            Spacer(Modifier.height(6.dp))
            // Each edit clears error, so an old message does not stay next to new input.
            Field(account, { account = it; error = null }, tr("login_account_ph"),
                Modifier.fillMaxWidth(), enabled = !busy, focusRequester = focus,
                onSubmit = { go() })

            Spacer(Modifier.height(14.dp))
            T(tr("password"), 12, Pal.iconInk, semi)
            Spacer(Modifier.height(6.dp))
            // The trailing eye button flips show, which unmasks the field; the icon shows the
            // action it will take next.
            Field(password, { password = it; error = null }, tr("login_pass_ph"),
                Modifier.fillMaxWidth(), mask = !show, enabled = !busy,
                onSubmit = { go() },
                trailing = {
                    IconBtn(if (show) Ico.eyeOff else Ico.eye, { show = !show },
                        size = 34.dp, iconSize = 17.dp, tint = Pal.label)
                })

            // The row has a fixed height, so showing or clearing an error does not move the button
            // below it.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty string when there is no error keeps the weighted slot, so the
                // forgot-password link stays at the right edge.
                T(error ?: "", 12, Pal.red, medium, Modifier.weight(1f), maxLines = 2, lineHeight = 16f)
                Link(tr("forgot_password"), { s.nav.popup = Popup.Forgot }, size = 12)
            }

            Spacer(Modifier.height(16.dp))
            Btn(tr("sign_in_cta"), { go() }, Modifier.fillMaxWidth(), height = 44.dp,
                fontSp = 15, busy = busy)

            // 登入前就能讀服務條款與隱私權政策。
            Spacer(Modifier.height(28.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                // Setting signedOutPage makes the next composition take the early-return branch at
                // the top and show that page.
                Link(tr("legal_terms_of_use"), { s.nav.signedOutPage = SettingsPage.Terms },
                    fg = Pal.label, size = 12)
                T("  ·  ", 12, Pal.chevron)
                Link(tr("legal_privacy_policy"), { s.nav.signedOutPage = SettingsPage.Privacy },
                    fg = Pal.label, size = 12)
            }
        }
    }

    // choosing carries the offered lines and groups. A line goes to choose as its first argument,
    // a group goes through the named group argument, and dismissing calls cancelChoice.
    s.choosing?.let { c ->
        LinePickerDialog(c.lines, c.groups, s.switching,
            { s.choose(it) }, { s.choose(group = it) },
            { s.cancelChoice() })
    }

    // Closing clears endedCode, so the notice appears only once per ended session.
    s.endedCode?.let { code ->
        SignedOutNotice(code) { s.endedCode = null }
    }

    // 忘記密碼只顯示說明，不寄信。
    if (s.nav.popup == Popup.Forgot) {
        PaxDialog(
            tr("forgot_hint_title"),
            onDismiss = { s.nav.popup = null },
            confirmLabel = tr("lite_got_it"),
            onConfirm = { s.nav.popup = null },
        ) {
            DialogText(tr("forgot_hint_body"), Pal.label, 13)
        }
    }
}

/**
 * 選線對話框：線與群組攤在同一張清單，確認後依選中的型別呼叫 onPick 或 onPickGroup。
 * 兩者都沒有時不顯示。
 */
@Composable
fun LinePickerDialog(
    lines: List<Line>,
    groups: List<LineGroup>,
    busy: Boolean,
    onPick: (Line) -> Unit,
    onPickGroup: (LineGroup) -> Unit,
    onDismiss: () -> Unit,
) {
    // This guard also makes lines.first() below safe: that fallback is reached only when groups is
    // empty, and then lines must be non-empty.
    if (lines.isEmpty() && groups.isEmpty()) return
    // 線與群組共用同一個 chosen；型別在確認時才分開處理。
    val chosenState = remember(lines, groups) {
        // Keyed on lines and groups, so new lists reset the default. Example: nothing is current,
        // the only group is elsewhere, and line A is ACTIVE and not elsewhere; the fourth step
        // picks A before the fifth step falls back to the group.
        mutableStateOf<Any?>(
            groups.firstOrNull { it.current }
                ?: lines.firstOrNull { it.current }
                // 其次挑不在別處使用、可直接選的選項，最後才退回任意一個。
                ?: groups.firstOrNull { !it.elsewhere }
                ?: lines.firstOrNull { !it.elsewhere && it.state == LineState.ACTIVE }
                ?: groups.firstOrNull()
                ?: lines.firstOrNull { it.state == LineState.ACTIVE }
                ?: lines.first(),
        )
    }
    val chosen by chosenState
    // chosen always holds either a group or a line, so exactly one of picked and ln is non-null.
    val picked = chosen as? LineGroup
    val ln = chosen as? Line
    PaxDialog(
        title = tr("line_pick_title"), width = 360.dp, onDismiss = onDismiss,
        confirmLabel = tr(if (picked != null) "group_use" else "line_use"), onConfirm = {
            if (picked != null) onPickGroup(picked)
            else if (ln != null) {
                // 只有可用或目前使用中的線才會選用，否則直接關閉。
                val ok = ln.state == LineState.ACTIVE || ln.current
                // Example: a SUSPENDED line that is not current only closes the dialog, and onPick
                // is never called for it.
                if (ok) onPick(ln) else onDismiss()
            } else onDismiss()
        },
        cancelLabel = tr("lite_cancel"), confirmBusy = busy,
    ) {
        DialogText(tr("desk_line_pick_sub"), Pal.label, 13)
        Spacer(Modifier.height(14.dp))
        ChoiceList {
            // The MutableState itself is passed, not its value, so the choice list works on the
            // same selection the confirm button reads.
            LinePickerChoices(groups, lines, chosenState, busy)
        }
        // 選中的線或群組正在別處使用時加一句提醒。
        val warn = when {
            // An item that is current is never warned about, even if it is also flagged elsewhere.
            picked != null -> picked.elsewhere && !picked.current
            ln != null -> ln.elsewhere && !ln.current
            else -> false
        }
        if (warn) {
            Spacer(Modifier.height(10.dp))
            DialogText(tr("line_elsewhere"), Pal.amber, 13)
        }
    }
}

@Composable
fun lineStateWord(s: LineState): String = when (s) {
    LineState.ACTIVE -> tr("line_state_active")
    LineState.STORED -> tr("line_state_stored")
    LineState.EXPIRED -> tr("line_state_expired")
    LineState.SUSPENDED -> tr("line_state_suspended")
}

/**
 * This is not composable, so it can be called outside composition; STORED and EXPIRED share the
 * label grey.
 */
internal fun lineStateColor(s: LineState): Color = when (s) {
    LineState.ACTIVE -> Pal.greenInk
    LineState.STORED, LineState.EXPIRED -> Pal.label
    LineState.SUSPENDED -> Pal.red
}

/** A group member's call state, in the words the line states use. */
@Composable
fun memberWord(s: MemberState): String = when (s) {
    // STANDBY reuses the active line word, and MINUTES_OUT is the only state with a
    // member-specific key.
    MemberState.STANDBY -> tr("line_state_active")
    MemberState.STORED -> tr("line_state_stored")
    MemberState.EXPIRED -> tr("line_state_expired")
    MemberState.SUSPENDED -> tr("line_state_suspended")
    MemberState.MINUTES_OUT -> tr("member_minutes_out")
}

/**
 * A plan's name. Plan codes come from the gateway, so a code with no `plan_<code>` string shows
 * as sent; a group without a code has the shared group plan.
 */
@Composable
fun planWord(code: String?): String {
    if (code == null) return tr("plan_group")
    val key = "plan_$code"
    // A result equal to the key is treated as a missing string. Example: code "pro" with no
    // plan_pro entry shows "pro".
    return tr(key).takeIf { it != key } ?: code
}

/** The app mark, the same drawing the tray uses. */
@Composable
fun Mark(size: Dp) {
    // remember keeps a single painter across recompositions. The second null is the content
    // description, so the mark is decorative.
    Image(remember { MarkPainter(null) }, null, Modifier.size(size))
}

/** Why the server ended the session, shown once over the sign-in form. */
@Composable
internal fun SignedOutNotice(code: String, onClose: () -> Unit) {
    PaxDialog(tr("ended_title"), onDismiss = onClose, confirmLabel = tr("lite_got_it"), onConfirm = onClose, width = 360.dp) {
        // Any code not listed falls back to ended_other; disabled and suspended reuse the sign-in
        // error strings.
        DialogText(tr(when (code) {
            "elsewhere" -> "ended_elsewhere"
            "expired" -> "ended_expired"
            "disabled" -> "login_err_disabled"
            "suspended" -> "login_err_suspended"
            else -> "ended_other"
        }), Pal.label, 13)
    }
}
