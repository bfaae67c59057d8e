/*
 * Renders one contact row of a new-message list by index, marking it selected when the recipient
 * text held in toState matches that contact's number after both pass through numberKey.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.torrerio.shared.model.Contact

import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.numberKey

internal class NewMessageItem(
    private val items: List<Contact>,
    private val toState: MutableState<String>,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        val c = items[index]
        // Highlight the contact matching the typed number once at least 7 digits are entered
        val selected = numberKey(toState.value).length >= 7 && numberKey(toState.value) == numberKey(c.number)
        // remember(c) keeps one click handler per contact across recompositions, so RowBox gets a
        // new handler only when the contact at this index changes.
        RowBox(onClick = remember(c) { NewMessageSelect(c, toState) }, modifier = Modifier.fillMaxWidth(), selected = selected) { NewMessageRowContent(c) }
    }
}
