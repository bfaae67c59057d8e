/*
 * Copies a message body to the clipboard as plain annotated text, then shows a toast.
 */
package net.torrerio.desktop.feature

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Message

import net.torrerio.desktop.ui.Toast

/**
 * 复制气泡正文到剪贴板并 toast 提示。
 */
internal class CopyMessage(private val clipboard: ClipboardManager) : (Message) -> Unit {
    override fun invoke(m: Message) {
        clipboard.setText(AnnotatedString(m.body))
        // The toast text is looked up under the key sms_copied.
        Toast.show(Strings.t("sms_copied"))
    }
}
