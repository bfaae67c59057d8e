package net.torrerio.desktop.feature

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.blockedText
import net.torrerio.desktop.ui.cleanDialInput
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.style

/** The Keypad tab: the line banner when calls are blocked, the number being dialled, the keys, call. */
@Composable
fun Keypad() {
    val store = LocalStore.current
    val nav = store.nav
    val state by store.phone.lineState.collectAsState()
    val back by store.phone.minutesBackAt.collectAsState()
    val focus = remember { FocusRequester() }
    // Typing digits works as soon as the tab shows; a focus failure only loses that.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val call = { store.call(nav.dialed) }
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        blockedText(state, back, call = false)?.let {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.amberSoft).padding(horizontal = 14.dp, vertical = 10.dp)) {
                T(it, 13, Pal.amberInk)
            }
        }
        Spacer(Modifier.weight(1f))
        // The field keeps the raw dial characters; DialFormat only draws them formatted.
        BasicTextField(
            nav.dialed, { nav.dialed = cleanDialInput(it) },
            Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
                val enter = e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)
                if (enter) call()
                enter
            },
            singleLine = true,
            textStyle = style(28, Pal.ink, medium, align = TextAlign.Center),
            visualTransformation = DialFormat,
            cursorBrush = SolidColor(Pal.blue),
        )
        Spacer(Modifier.height(24.dp))
        ToneKeys(60.dp) { k -> nav.dialed = cleanDialInput(nav.dialed + k) }
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty slot as wide as backspace keeps the call button centred under the keys.
            Spacer(Modifier.size(44.dp))
            IconBtn(Ico.phoneFilled, call, size = 60.dp, iconSize = 26.dp, bg = Pal.callGreen, tint = Pal.white,
                enabled = nav.dialed.isNotEmpty())
            IconBtn(Ico.backspace, { nav.dialed = nav.dialed.dropLast(1) }, size = 44.dp, iconSize = 22.dp,
                enabled = nav.dialed.isNotEmpty())
        }
        Spacer(Modifier.weight(1f))
    }
}
