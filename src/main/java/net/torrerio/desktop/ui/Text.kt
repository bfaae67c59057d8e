/*
 * Supplies the current language, localized context-menu labels and menu colors to a composition,
 * and provides text helpers that follow that language. WithLanguage collects Strings.lang and
 * provides it as LocalLang, alongside a PlatformLocalization and a context-menu representation, to
 * its content. tr and style read LocalLang, so text built with them recomposes when the language
 * changes, and style tags text with that language's locale. Both T overloads render BasicText with
 * that style and an ellipsis on overflow. Outside WithLanguage, LocalLang falls back to Lang.EN.
 */
package net.torrerio.desktop.ui

import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.DefaultContextMenuRepresentation
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.platform.PlatformLocalization
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings

/**
 * Static local: a new value recomposes the whole provided subtree instead of tracking individual
 * reads.
 */
val LocalLang: ProvidableCompositionLocal<Lang> = staticCompositionLocalOf { Lang.EN }

val AppFont: FontFamily = FontFamily.Default

/** Short aliases for the font weights used across the UI. */
val bold = FontWeight.Bold
val semi = FontWeight.SemiBold
val medium = FontWeight.Medium
val heavy = FontWeight.ExtraBold

@Composable
fun WithLanguage(content: @Composable () -> Unit) {
    val lang by Strings.lang.collectAsState()
    // Keyed on lang, so the copy, cut, paste and select-all labels are fetched again from Strings
    // whenever the language changes.
    val localization = remember(lang) {
        object : PlatformLocalization {
            override val copy: String = Strings.t("desk_copy")
            override val cut: String = Strings.t("desk_cut")
            override val paste: String = Strings.t("desk_paste")
            override val selectAll: String = Strings.t("desk_select_all")
        }
    }
    // Context menu colored to the app palette.
    val contextMenu = remember {
        // Remembered without a key, so it is built once and reused across recompositions.
        DefaultContextMenuRepresentation(
            backgroundColor = Color.White,
            textColor = Pal.ink,
            itemHoverColor = Pal.field
        )
    }
    // Content composes inside these providers, so tr, style and text fields below see the selected
    // language and menu.
    CompositionLocalProvider(
        LocalLang provides lang,
        LocalLocalization provides localization,
        LocalContextMenuRepresentation provides contextMenu,
        content = content
    )
}

@Composable
fun tr(key: String): String {
    // Read the language so callers recompose when it changes.
    LocalLang.current
    // The string comes from the global Strings lookup, so overriding LocalLang alone does not
    // change which text is returned.
    return Strings.t(key)
}

/**
 * Zero spacing and null lineHeight map to Unspecified, so default metrics apply; for example, size
 * 14 gives 14.sp with no letter spacing.
 */
@Composable
fun style(
    size: Int,
    color: Color = Pal.ink,
    weight: FontWeight? = FontWeight.Normal,
    lineHeight: Float? = null,
    align: TextAlign = TextAlign.Unspecified,
    spacing: Float = 0f
): TextStyle = TextStyle(
    color = color,
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = AppFont,
    letterSpacing = if (spacing != 0f) spacing.sp else TextUnit.Unspecified,
    localeList = LocaleList(LocalLang.current.tag),
    textAlign = align,
    lineHeight = lineHeight?.sp ?: TextUnit.Unspecified
)

@Composable
fun T(
    text: String,
    size: Int = 14,
    color: Color = Pal.ink,
    weight: FontWeight? = FontWeight.Normal,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Float? = null,
    align: TextAlign = TextAlign.Unspecified,
    spacing: Float = 0f
) {
    // Soft wrap is off only when maxLines is 1, so a long line ends in an ellipsis; with maxLines
    // 3 the text wraps and the third line is ellipsized.
    BasicText(
        text = text,
        modifier = modifier,
        style = style(size, color, weight, lineHeight, align, spacing),
        overflow = TextOverflow.Ellipsis,
        softWrap = maxLines != 1,
        maxLines = maxLines
    )
}

@Composable
fun T(
    text: AnnotatedString,
    size: Int = 14,
    color: Color = Pal.ink,
    weight: FontWeight? = FontWeight.Normal,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Float? = null,
    align: TextAlign = TextAlign.Unspecified
) {
    // Takes no spacing argument, so letter spacing stays unspecified unless spans inside the
    // annotated text set it.
    BasicText(
        text = text,
        modifier = modifier,
        style = style(size, color, weight, lineHeight, align),
        overflow = TextOverflow.Ellipsis,
        softWrap = maxLines != 1,
        maxLines = maxLines
    )
}
