package net.torrerio.desktop.feature

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import net.torrerio.desktop.ui.formatDialed

/** Formatted display of a dialled number, with a cursor map that tracks the formatting. */
object DialFormat : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = formatDialed(raw)
        // When formatting changes nothing, the identity map avoids building a table.
        if (out == raw) return TransformedText(text, OffsetMapping.Identity)
        // Original → transformed: where each dialled character lands in the formatted text.
        val at = IntArray(raw.length + 1)
        var j = 0
        for (i in raw.indices) {
            // Skips the formatting characters until the next dialled character is found, assuming
            // the formatter keeps the dialled characters in order.
            while (j < out.length && out[j] != raw[i]) j++
            at[i] = j.coerceAtMost(out.length)
            j++
        }
        // The end of the original text maps to the end of the formatted text, so a cursor after
        // the last digit stays last.
        at[raw.length] = out.length
        return TransformedText(
            AnnotatedString(out),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int) = at[offset.coerceIn(0, raw.length)]
                override fun transformedToOriginal(offset: Int): Int {
                    // Smallest original index whose transformed position is at or past the offset.
                    for (i in 0..raw.length) if (at[i] >= offset) return i
                    return raw.length
                }
            },
        )
    }
}
