/*
 * Provides the composable building blocks the screens share: buttons, icon buttons, text and
 * search fields, radio rows, dialogs, scroll containers and placeholders. Each interactive widget
 * remembers its own MutableInteractionSource, reads hover or focus from it, and passes it to
 * clickable or selectable with a null indication, so the only feedback is the colour hoverFill
 * picks and the cursor from hand. Both helpers check Look.hover, and so does Link's underline, so
 * switching it off drops all three together. Text goes through T and style, icons through Ic, and
 * colours come from Pal; PaxDialog is built from Btn, and SearchField from IconBtn.
 */
package net.torrerio.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/*
 * The small UI kit every screen builds on. Hover effects and the hand cursor follow Look.hover,
 * which the screenshot tools switch off so shots do not depend on where the mouse happens to be.
 */

// The hand cursor only where something can be clicked and hover is wanted.
private fun Modifier.hand(on: Boolean): Modifier =
    if (on && Look.hover) pointerHoverIcon(PointerIcon.Hand) else this

// A filled surface darkens a little under the mouse; a transparent one takes the hover tint.
private fun hoverFill(bg: Color, hovered: Boolean): Color = when {
    // Callers pass hovered already ANDed with their enabled state, so a disabled or busy widget
    // never tints; with Look.hover off every surface keeps its own colour.
    !hovered || !Look.hover -> bg
    // The test is exact equality, so only Color.Transparent takes the Pal.hover tint; a filled
    // colour such as Pal.blue goes to the next branch and moves 8% of the way toward black.
    bg == Color.Transparent -> Pal.hover
    else -> lerp(bg, Color.Black, 0.08f)
}

// Soft background and ink pairs for avatars, picked by the colour seed so a person keeps a colour.
private val avatarTones = listOf(
    Pal.blueSel to Pal.blue,
    Pal.greenSoft to Pal.greenInk,
    Pal.purpleSoft to Pal.purple,
    Pal.orangeSoft to Pal.orangeInk,
    Pal.amberSoft to Pal.amberInk,
)

/** Round initial chip; "#" (no name) and a blank seed stay neutral grey. */
@Composable
fun Avatar(text: String, size: Dp, colorSeed: String) {
    // floorMod keeps the index in 0..4 even for a negative hashCode: a hash of -7 gives 3 (the
    // orange pair), where % would give -2 and throw. String.hashCode depends only on the
    // characters, so a seed always maps to the same pair.
    val (bg, fg) = if (text == "#" || colorSeed.isBlank()) Pal.avatarBg to Pal.label
        else avatarTones[Math.floorMod(colorSeed.hashCode(), avatarTones.size)]
    // The letter is centred in a circle of exactly [size] by [size].
    Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        // The letter is 40% of the chip's diameter, truncated to a whole sp: 32.dp gives 12.8, so
        // 12.
        T(text, (size.value * 0.4f).toInt(), fg, semi, maxLines = 1)
    }
}

/** Vertical scrollbar for a LazyColumn, drawn at the right edge of the enclosing Box. */
@Composable
fun BoxScope.Bar(state: LazyListState) {
    // The adapter follows the given LazyListState, so the bar must be placed in the same Box as
    // the list that owns that state; align needs the BoxScope receiver.
    VerticalScrollbar(
        rememberScrollbarAdapter(state),
        Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp, horizontal = 2.dp),
    )
}

/** Text button; [busy] keeps its size and shows a spinner in place of the label. */
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    bg: Color = Pal.blue,
    fg: Color = Pal.white,
    height: Dp = 40.dp,
    shape: Shape = RoundedCornerShape(10.dp),
    fontSp: Int = 14,
    padH: Dp = 16.dp,
    icon: ImageVector? = null,
    iconSize: Dp = 16.dp,
    border: Color? = null,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    // The source is remembered so hover tracking survives recomposition, and clickable reports
    // into it.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // live gates the click, the hover tint and the hand cursor together. A busy button keeps full
    // opacity, since alpha follows only enabled, but it stops responding.
    val live = enabled && !busy
    Box(
        modifier.height(height).alpha(if (enabled) 1f else 0.5f).clip(shape)
            .background(hoverFill(bg, hovered && live))
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(src, null, enabled = live, role = Role.Button, onClick = onClick)
            .hand(live)
            .padding(horizontal = padH),
        contentAlignment = Alignment.Center,
    ) {
        // The label is hidden with alpha 0 rather than removed, so it still takes part in layout
        // and the button keeps its width while the spinner is shown.
        Row(Modifier.alpha(if (busy) 0f else 1f), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) { Ic(icon, iconSize, fg); Spacer(Modifier.width(7.dp)) }
            T(text, fontSp, fg, semi, maxLines = 1)
        }
        // The spinner scales with the font: the default 14 gives 17.dp. It sits at the Box centre,
        // over the invisible row.
        if (busy) CircularProgressIndicator(Modifier.size((fontSp + 3).dp), color = fg, strokeWidth = 2.dp)
    }
}

/** Bordered container for a list of [ChoiceRow]s; scrolls when it grows tall. */
@Composable
fun ChoiceList(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The height is capped at 340.dp and the content scrolls beyond that. The clip comes before
    // the border and the scroll, so rows' hover tints stay inside the rounded corners.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 340.dp).clip(shape).border(1.dp, Pal.line, shape)
            .verticalScroll(rememberScrollState()),
        content = content,
    )
}

/** One radio row: a plain [label], or a custom [content] laid out after the radio mark. */
@Composable
fun ChoiceRow(
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    label: String? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // Each row has its own source, so hover on one row never tints another.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // selectable with Role.RadioButton exposes the selected state to accessibility. Hover only
    // tints while the row is enabled.
    Row(
        Modifier.fillMaxWidth()
            .background(hoverFill(Color.Transparent, hovered && enabled))
            .selectable(selected, src, null, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .hand(enabled)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark: a ring, filled blue with a white centre when selected.
        Box(
            Modifier.size(18.dp).alpha(if (enabled) 1f else 0.5f).clip(CircleShape)
                .background(if (selected) Pal.blue else Pal.white)
                .border(if (selected) 0.dp else 1.5.dp, Pal.border, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A selected mark has no border, because its width drops to 0, so the blue fill with
            // this white dot forms the whole mark.
            if (selected) Box(Modifier.size(7.dp).clip(CircleShape).background(Pal.white))
        }
        Spacer(Modifier.width(12.dp))
        // The label takes weight 1f, so any [content] that follows is pushed to the right end.
        // Without a label, the content comes right after the spacer.
        if (label != null) T(label, 14, if (enabled) Pal.ink else Pal.muted, medium, Modifier.weight(1f), maxLines = 1)
        // A row can have a label, content, or both; both are drawn in that order.
        content?.invoke(this)
    }
}

/** Body text of a dialog. */
@Composable
fun DialogText(text: String, color: Color = Pal.label, size: Int = 13) {
    // The line height is 1.5 times the font size: the default 13 gives 19.5.
    T(text, size, color, lineHeight = size * 1.5f)
}

/** Centred placeholder for an empty pane or list. */
@Composable
fun Empty(title: String, sub: String? = null) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Title and subtitle are centred both ways in the whole pane.
        T(title, 14, Pal.label, semi, align = TextAlign.Center)
        // The 4.dp gap only appears when there is a subtitle.
        if (sub != null) { Spacer(Modifier.height(4.dp)); T(sub, 12, Pal.muted, align = TextAlign.Center) }
    }
}

// Enter (main or keypad) runs onSubmit; other keys go on to the field.
internal fun Modifier.submitOnEnter(onSubmit: (() -> Unit)?): Modifier =
    if (onSubmit == null) this else onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) { onSubmit(); true }
        else false
    }

/** Single-line text field; [mask] hides the text (passwords), [trailing] sits at its right end. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    mask: Boolean = false,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val src = remember { MutableInteractionSource() }
    // Focus changes the outline, from 1.dp Pal.border to 1.5.dp Pal.blue.
    val focused by src.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    // The focus requester is attached before submitOnEnter; with no onSubmit the modifier is left
    // as it was, so Enter reaches the field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .submitOnEnter(onSubmit),
        enabled = enabled,
        singleLine = true,
        textStyle = style(14, if (enabled) Pal.ink else Pal.label),
        visualTransformation = if (mask) PasswordVisualTransformation() else VisualTransformation.None,
        interactionSource = src,
        cursorBrush = SolidColor(Pal.blue),
        decorationBox = { inner ->
            Row(
                Modifier.height(42.dp).clip(shape).background(if (enabled) Pal.white else Pal.field)
                    .border(if (focused) 1.5.dp else 1.dp, if (focused) Pal.blue else Pal.border, shape)
                    .padding(start = 12.dp, end = if (trailing != null) 4.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder shares this Box with the inner text and shows only while the
                // value is empty. BasicTextField's decorationBox must call inner() exactly once.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) T(placeholder, 14, Pal.muted, maxLines = 1)
                    inner()
                }
                // When a trailing slot is present the end padding shrinks to 4.dp, so it sits near
                // the edge.
                trailing?.invoke()
            }
        },
    )
}

/** One-pixel divider. */
@Composable
fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
}

/** Round icon button; transparent unless [bg] is given, with an optional outline. */
@Composable
fun IconBtn(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    iconSize: Dp = 18.dp,
    bg: Color = Color.Transparent,
    tint: Color = Pal.iconInk,
    border: Color? = null,
    enabled: Boolean = true,
) {
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Without a border, only the hover tint reveals the button's circle.
    Box(
        modifier.size(size).clip(CircleShape)
            .background(hoverFill(bg, hovered && enabled))
            .then(if (border != null) Modifier.border(1.dp, border, CircleShape) else Modifier)
            .clickable(src, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .hand(enabled),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, only the icon is dimmed to half alpha; the circle and any border stay as
        // they are.
        Ic(icon, iconSize, if (enabled) tint else tint.copy(alpha = 0.5f))
    }
}

/** Inline text link, underlined under the mouse. */
@Composable
fun Link(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, size: Int = 13, fg: Color = Pal.blue) {
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Link has no enabled flag: it is always clickable and always asks for the hand cursor, which
    // hand still drops when Look.hover is off.
    BasicText(
        text,
        modifier.clickable(src, null, role = Role.Button, onClick = onClick).hand(true),
        style = style(size, fg, medium).copy(
            textDecoration = if (hovered && Look.hover) TextDecoration.Underline else TextDecoration.None,
        ),
        maxLines = 1,
    )
}

/** Centred spinner for a pane still loading. */
@Composable
fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The spinner is fixed at 24.dp in the middle of the pane.
        CircularProgressIndicator(Modifier.size(24.dp), color = Pal.blue, strokeWidth = 2.5.dp)
    }
}

/**
 * The app's modal dialog, drawn inside the window over a scrim; Esc or a click outside calls
 * [onDismiss]. Without a [cancelLabel] it has the confirm button only; [danger] paints it red.
 */
@Composable
fun PaxDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: () -> Unit,
    width: Dp = 380.dp,
    cancelLabel: String? = null,
    confirmEnabled: Boolean = true,
    confirmBusy: Boolean = false,
    danger: Boolean = false,
    body: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the [width] parameter decide the dialog's width, not
    // the platform default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.width(width).clip(RoundedCornerShape(16.dp)).background(Pal.white)
                .padding(horizontal = 22.dp, vertical = 20.dp),
        ) {
            T(title, 17, Pal.ink, bold)
            Spacer(Modifier.height(10.dp))
            // body runs in the Column's scope, between the title and the button row.
            body()
            Spacer(Modifier.height(20.dp))
            // spacedBy with Alignment.End packs the buttons to the right, 8.dp apart, with cancel
            // first.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                if (cancelLabel != null) {
                    // Cancel calls onDismiss, the same path as Esc or a click outside.
                    Btn(cancelLabel, onDismiss, bg = Pal.white, fg = Pal.iconInk, height = 36.dp,
                        shape = RoundedCornerShape(18.dp), fontSp = 13, border = Pal.border)
                }
                // With confirmBusy, the confirm button keeps its size, shows a spinner and ignores
                // clicks until the caller clears the flag.
                Btn(confirmLabel, onConfirm, bg = if (danger) Pal.red else Pal.blue, height = 36.dp,
                    shape = RoundedCornerShape(18.dp), fontSp = 13, enabled = confirmEnabled, busy = confirmBusy)
            }
        }
    }
}

/** Clickable list row: tinted when [selected], hover-tinted otherwise. */
@Composable
fun RowBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    shape: Shape = RoundedCornerShape(10.dp),
    content: @Composable () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    Box(
        modifier.clip(shape)
            .background(if (selected) Pal.blueSel else hoverFill(Color.Transparent, hovered))
            .clickable(src, null, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/** Vertically scrolling column with a scrollbar; [contentModifier] applies inside the scroll. */
@Composable
fun Scroll(modifier: Modifier = Modifier, contentModifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The column and the scrollbar share one scroll state, so the bar follows the content.
    val state = rememberScrollState()
    Box(modifier) {
        // [contentModifier] comes after verticalScroll, so padding given there scrolls with the
        // content, while [modifier] sizes the visible viewport.
        Column(Modifier.fillMaxWidth().verticalScroll(state).then(contentModifier), content = content)
        // The bar is overlaid on the column's right edge rather than placed beside it, so it takes
        // no width from the content.
        VerticalScrollbar(
            rememberScrollbarAdapter(state),
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp, horizontal = 2.dp),
        )
    }
}

/** Search box with a magnifier and a clear button; [onKey] sees keys before the text does. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    focusRequester: FocusRequester? = null,
    onKey: ((KeyEvent) -> Boolean)? = null,
) {
    // onKey runs as a preview handler: returning true consumes the key before the text field sees
    // it, and false passes it on.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .then(if (onKey != null) Modifier.onPreviewKeyEvent(onKey) else Modifier),
        singleLine = true,
        textStyle = style(13),
        cursorBrush = SolidColor(Pal.blue),
        decorationBox = { inner ->
            Row(
                Modifier.height(34.dp).clip(RoundedCornerShape(10.dp)).background(Pal.field)
                    .padding(start = 10.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ic(Ico.search, 15.dp, Pal.muted)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) T(placeholder, 13, Pal.muted, maxLines = 1)
                    inner()
                }
                // The clear button only appears when there is text. It reports an empty string
                // through onValueChange, so it only clears if the caller stores that value.
                if (value.isNotEmpty()) IconBtn(Ico.cross, { onValueChange("") }, size = 26.dp, iconSize = 11.dp, tint = Pal.muted)
            }
        },
    )
}

/** Small blue pill beside a title ("Current", "Default", a line label). */
@Composable
fun Tag(text: String) {
    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(Pal.blueTag).padding(horizontal = 7.dp, vertical = 2.dp)) {
        // Fixed 11sp semi-bold blue text on Pal.blueTag, one line.
        T(text, 11, Pal.blue, semi, maxLines = 1)
    }
}

/** A plain tap: no ripple or hover tint, just the hand cursor. */
fun Modifier.press(onTap: () -> Unit): Modifier = composed {
    // composed lets remember run inside a Modifier factory, so each place press is used gets its
    // own source. There is no role and no enabled switch.
    val src = remember { MutableInteractionSource() }
    clickable(src, null, onClick = onTap).hand(true)
}
