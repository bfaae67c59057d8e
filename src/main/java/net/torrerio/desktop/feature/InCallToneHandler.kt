package net.torrerio.desktop.feature

import androidx.compose.runtime.MutableState
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.state.Store

/** Binds the in-call keypad tone to [call], [store] and [typed] as a per-key callback. */
internal fun inCallToneHandler(
    call: Phone.Ui,
    store: Store,
    typed: MutableState<String>,
): (Char) -> Unit = { digit -> inCallTone(call, store, typed, digit) }

/** One in-call keypad press: the phone sends the DTMF tone and the display shows the key. */
internal fun inCallTone(call: Phone.Ui, store: Store, typed: MutableState<String>, ch: Char) {
    store.phone.dtmf(ch)
    typed.value += ch
}
