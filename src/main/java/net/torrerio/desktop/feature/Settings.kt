/*
 * Shows the Settings tab, switching on nav.settingsPage between the page list and one open page.
 * List rows set that field, and every page's back action clears it. Pages read shared state from
 * Store, Prefs, Strings.lang, AppTimeZone.picked and Ringtones, and write picks straight back to
 * them. Pickers also keep a remembered local copy so the check mark moves in the same frame. Slow
 * lists (audio devices, the zone catalogue) load through produceState off the UI thread, showing
 * Loading or an empty list until they arrive.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.Usage
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.torrerio.desktop.Env
import net.torrerio.desktop.calling.Ringtones
import net.torrerio.desktop.state.Popup
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.SettingsPage
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.Btn
import net.torrerio.desktop.ui.Ic
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Loading
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.Scroll
import net.torrerio.desktop.ui.SearchField
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.Tag
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.clockIn
import net.torrerio.desktop.ui.grouped
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.prettyNumber
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.shortDate
import net.torrerio.desktop.ui.tr
import net.torrerio.desktop.ui.zoneLabel

/** Zones listed before any search: the ones the search aliases cover, where the app's users live and call. */
internal val POPULAR_ZONES: Collection<String> = listOf(
    "America/Los_Angeles", "America/Denver", "America/Phoenix", "America/Chicago", "America/New_York",
    "America/Anchorage", "Pacific/Honolulu", "America/Vancouver", "America/Edmonton", "America/Toronto",
    "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Macau", "Asia/Taipei", "Asia/Seoul", "Asia/Kuala_Lumpur",
    "Europe/London", "Australia/Sydney", "Australia/Melbourne", "Pacific/Auckland",
)

/** The Settings tab: the page list, or the open page with its way back to the list. */
@Composable
fun Settings() {
    val store = LocalStore.current
    val nav = store.nav
    // Setting the page to null makes the when below fall to its null branch, so every page returns
    // to the list the same way.
    val back = { nav.settingsPage = null }
    when (val page = nav.settingsPage) {
        SettingsPage.Usage -> Page(tr("s_usage"), back, 560.dp) { UsageCards(store) }
        SettingsPage.Ringtone -> Page(tr("s_ringtone"), back, 560.dp) { RingtonePicks() }
        SettingsPage.Audio -> Page(tr("s_audio"), back, 560.dp) { AudioPicks(store) }
        SettingsPage.Language -> Page(tr("s_language"), back, 560.dp) { LanguagePicks() }
        SettingsPage.TimeZone -> TimeZonePage(back)
        // The four legal pages share one composable, which gets the page itself to decide what to
        // show.
        SettingsPage.E911, SettingsPage.Privacy, SettingsPage.Terms, SettingsPage.Notices -> LegalPage(page, back)
        null -> SettingsList(store)
    }
}

@Composable
private fun SettingsList(store: Store) {
    val nav = store.nav
    // Both are collected so that changing the language or the zone recomposes the list and
    // refreshes the row subtitles.
    val lang by Strings.lang.collectAsState()
    val zone by AppTimeZone.picked.collectAsState()
    fun open(p: SettingsPage) { nav.settingsPage = p }
    // Null when the session is on a single line rather than a group.
    val group = store.groups.firstOrNull { it.current }
    Column(Modifier.fillMaxSize()) {
        ListHeader(tr("nav_settings"), trailing = {}, search = {})
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            Account(store, group)
            Section(SettingsCaptions.general) {
                PageRow(tr("s_language"), lang.label) { open(SettingsPage.Language) }
                // Keyed on the picked zone and language so the label follows either.
                val tz = remember(zone, lang) { zoneLabel() }
                PageRow(tr("tz_title"), tz) { open(SettingsPage.TimeZone) }
            }
            // Switching needs a second line or group to go to; only a group has a default number.
            val canSwitch = store.lines.size + store.groups.size > 1
            // Worked cases: one line and no groups gives 1 > 1, which is false, and no group, so
            // the section is skipped. One current group alone cannot switch, but the section still
            // shows with only its default-number row.
            if (canSwitch || group != null) Section(SettingsCaptions.wallets) {
                if (canSwitch) {
                    // The subtitle is the group's name, else the current line's; if neither exists
                    // the row has no subtitle.
                    PageRow(tr("s_switch_number"), group?.display ?: store.lines.firstOrNull { it.current }?.display) {
                        nav.popup = Popup.SwitchNumber
                    }
                }
                if (group != null) {
                    val default = group.members.firstOrNull { it.isDefault }
                    // Joins display and note with " · ". listOfNotNull drops a missing note, and
                    // with no default member the row has no subtitle.
                    PageRow(tr("desk_default_title"), default?.let { listOfNotNull(it.display, it.note).joinToString(" · ") }) {
                        nav.popup = Popup.DefaultNumber
                    }
                }
            }
            Section(SettingsCaptions.tx) {
                // Null until usage has loaded, or when shortDate gives nothing; the row then has
                // no subtitle.
                val resets = store.usage?.let { shortDate(it.resetsOn, lang) }
                PageRow(tr("s_usage"), resets?.let { tr("usage_resets").replace("{date}", it) }) { open(SettingsPage.Usage) }
                PageRow(tr("s_ringtone"), tr(Ringtones.chosen.nameKey)) { open(SettingsPage.Ringtone) }
            }
            Section(SettingsCaptions.advanced) {
                PageRow(tr("s_audio"), Prefs.microphone ?: tr("audio_default")) { open(SettingsPage.Audio) }
            }
            Section(SettingsCaptions.about) {
                PageRow(tr("e911_title"), null) { open(SettingsPage.E911) }
                PageRow(tr("legal_terms_of_use"), null) { open(SettingsPage.Terms) }
                PageRow(tr("legal_privacy_policy"), null) { open(SettingsPage.Privacy) }
                PageRow(tr("legal_notices"), null) { open(SettingsPage.Notices) }
                // The build is shown only when positive, for example build 57 appends " (57)";
                // zero leaves the version alone.
                val build = if (Env.build > 0) " (${Env.build})" else ""
                T(tr("s_version").replace("{v}", Env.version + build), 13, Pal.label,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp), maxLines = 1)
            }
            Spacer(Modifier.height(22.dp))
            // Only raises the sign-out popup; Store.signOut is not called from here.
            Btn(tr("desk_sign_out"), { nav.popup = Popup.SignOut }, Modifier.fillMaxWidth(), bg = Pal.white, fg = Pal.red,
                border = Pal.border)
        }
    }
}

// Who is signed in: the group's or line's name, the number in use, the plan and the group's note.
@Composable
private fun Account(store: Store, group: LineGroup?) {
    val note by store.phone.groupNote.collectAsState()
    val line = store.lines.firstOrNull { it.current }
    // Falls back to myNumber, which tries a leased number, then the current line, then the group's
    // default member.
    val number = line?.e164 ?: store.myNumber
    val pretty = number?.let(::prettyNumber)
    // Name order: the group's display, the line's note, the formatted number, and finally an empty
    // string.
    val name = group?.display ?: line?.note ?: pretty ?: ""
    // A group has its own plan; a single line goes by its leased number's.
    val plan = if (group != null) planWord(group.planCode)
        else (store.numbers.firstOrNull { it.e164 == number } ?: store.numbers.firstOrNull())?.plan?.let { planWord(it) }
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp).clip(shape).border(1.dp, Pal.line, shape).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(avatarText(name, pretty ?: ""), 48.dp, name)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            T(name, 16, Pal.ink, bold, maxLines = 1)
            // Skipped when the name already is the formatted number, as for a line with no note,
            // so it is not printed twice.
            if (pretty != null && pretty != name) T(pretty, 13, Pal.iconInk, medium, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                plan?.let { Tag(it) }
                // The note shows only for a group, and it gets the " · " separator only when a
                // plan tag sits before it.
                if (group != null) note?.let { T(if (plan != null) "  ·  $it" else it, 12, Pal.label, maxLines = 1) }
            }
        }
    }
}

// Minutes and texts of this period: one card, or one per line of a group.
@Composable
private fun UsageCards(store: Store) {
    val lang by Strings.lang.collectAsState()
    // Opening the page fetches the latest count; what is kept shows until it arrives.
    LaunchedEffect(Unit) { store.refreshUsage() }
    // The effect above is registered before this early return, so the fetch still starts while the
    // spinner shows.
    val u = store.usage ?: return Loading()
    shortDate(u.resetsOn, lang)?.let {
        T(tr("usage_resets").replace("{date}", it), 13, Pal.label, modifier = Modifier.padding(bottom = 12.dp))
    }
    // With no per-line breakdown one untitled card shows the account totals; otherwise each line
    // gets its own titled card and the totals are not drawn.
    if (u.perLine.isEmpty()) UsageCard(null, null, u)
    else u.perLine.forEach { UsageCard(it.display, it.note, it.usage) }
}

@Composable
private fun UsageCard(title: String?, note: String?, u: Usage) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(shape).border(1.dp, Pal.line, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (title != null) Row(verticalAlignment = Alignment.CenterVertically) {
            T(title, 14, Pal.ink, semi, maxLines = 1)
            note?.let { Spacer(Modifier.width(8.dp)); Tag(it) }
        }
        // takeUnless turns an unlimited allowance into null, which makes Meter print the count
        // alone without a bar.
        Meter(tr("usage_minutes"), u.minutesUsed, u.minutesIncluded.takeUnless { u.minutesUnlimited })
        Meter(tr("usage_texts"), u.textsUsed, u.textsIncluded.takeUnless { u.textsUnlimited })
    }
}

// One allowance: used of included with a bar, or the count alone when it is unlimited.
@Composable
private fun Meter(label: String, used: Int, included: Int?) {
    // Reaching the allowance counts as out: 300 of 300 is out, and so is 0 of 0.
    val out = included != null && used >= included
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(label, 13, Pal.iconInk, medium, Modifier.weight(1f), maxLines = 1)
            // Both counts go through grouped before filling the {n} and {m} placeholders.
            val text = if (included == null) tr("usage_unlimited").replace("{n}", grouped(used))
                else tr("usage_of").replace("{n}", grouped(used)).replace("{m}", grouped(included))
            T(text, 13, if (out) Pal.red else Pal.label, medium, maxLines = 1)
        }
        if (included != null) {
            val shape = RoundedCornerShape(3.dp)
            // 150 of 300 fills half the bar, and 450 of 300 is clamped to a full bar. An allowance
            // of 0 is drawn full rather than dividing by zero.
            val part = if (included > 0) (used.toFloat() / included).coerceIn(0f, 1f) else 1f
            Box(Modifier.fillMaxWidth().height(6.dp).clip(shape).background(Pal.field)) {
                Box(Modifier.fillMaxWidth(part).fillMaxHeight().clip(shape).background(if (out) Pal.red else Pal.blue))
            }
        }
    }
}

// The saved microphone and speaker; none saved (or one no longer there) follows the system's.
@Composable
private fun AudioPicks(store: Store) {
    // Listing devices can take a while, so it runs off the UI thread.
    val devices by produceState<Pair<List<String>, List<String>>?>(null, store) {
        // Keyed on store; the state stays null, and the page shows Loading, until the pair of
        // microphone and speaker names arrives.
        value = withContext(Dispatchers.IO) { audioDevices(store) }
    }
    // The local copies move the check at once, while the same click also writes Prefs.
    var mic by remember { mutableStateOf(Prefs.microphone) }
    var speaker by remember { mutableStateOf(Prefs.speaker) }
    // Both remember calls come before this early return, so their slots stay in the same order on
    // every composition.
    val (mics, speakers) = devices ?: return Loading()
    DevicePicks(tr("audio_mic"), mics, mic) { Prefs.microphone = it; mic = it }
    Spacer(Modifier.height(20.dp))
    DevicePicks(tr("audio_speaker"), speakers, speaker) { Prefs.speaker = it; speaker = it }
}

@Composable
private fun DevicePicks(title: String, names: List<String>, chosen: String?, pick: (String?) -> Unit) {
    T(title, 13, Pal.iconInk, semi, Modifier.padding(start = 4.dp, bottom = 6.dp))
    // Default is checked when nothing is saved or the saved name is missing from the list;
    // choosing it stores null.
    PickRow(tr("audio_default"), null, chosen == null || chosen !in names) { pick(null) }
    names.forEach { n -> PickRow(n, null, n == chosen) { pick(n) } }
}

// A captioned group of rows in one bordered box.
@Composable
private fun Section(caption: @Composable ColumnScope.() -> Unit, rows: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
        caption()
        Spacer(Modifier.height(6.dp))
        // The same 12 dp shape is used for both clip and border, so the rows are cut to the
        // outline that is drawn.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, Pal.line, RoundedCornerShape(12.dp)), content = rows)
    }
}

// A row that opens a page: title, the current value under it, a chevron.
@Composable
private fun PageRow(title: String, sub: String?, onClick: () -> Unit) {
    // Square corners keep each row flush inside the section's rounded border.
    RowBox(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
            PickText(title, sub, Modifier.weight(1f))
            Ic(Ico.chevronRight, 14.dp, Pal.chevron)
        }
    }
}

/** One choice on a settings page: title, an optional line under it, and a check while selected. */
@Composable
internal fun PickRow(title: String, sub: String? = null, selected: Boolean, onClick: () -> Unit) {
    // Unlike PageRow, this keeps RowBox's default shape and passes the selection state through.
    RowBox(onClick, Modifier.fillMaxWidth(), selected = selected) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            PickText(title, sub, Modifier.weight(1f))
            if (selected) Ic(Ico.check, 18.dp, Pal.blue)
        }
    }
}

@Composable
private fun PickText(title: String, sub: String?, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        T(title, 14, Pal.ink, medium, maxLines = 1)
        if (sub != null) T(sub, 12, Pal.label, maxLines = 1)
    }
}

// Each tone with its preview button; picking one keeps it for the next incoming call.
@Composable
private fun RingtonePicks() {
    // Ringtones.chosen is read only on first composition; later picks update this copy and
    // Prefs.ringtone together.
    var chosen by remember { mutableStateOf(Ringtones.chosen.id) }
    // Kept as a State and passed down unread, so the preview buttons themselves observe which tone
    // is playing.
    val previewing = Ringtones.previewing.collectAsState()
    // Composed once for the whole page, not once per tone.
    RingtonePreviewDisposer()
    Ringtones.all.forEach { tone ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RingtonePreviewButton(tone, previewing)
            Box(Modifier.weight(1f)) {
                PickRow(tr(tone.nameKey), tr(tone.descKey), tone.id == chosen) { Prefs.ringtone = tone.id; chosen = tone.id }
            }
        }
    }
}

// Every language, each named in itself; a pick applies at once.
@Composable
private fun LanguagePicks() {
    val lang by Strings.lang.collectAsState()
    // Strings.pick updates Strings.lang, and the collected value above then moves the check to the
    // new language.
    Lang.entries.forEach { l -> PickRow(l.label, null, l == lang) { Strings.pick(l) } }
}

// Follow the system, or a zone: the popular ones until a search, then the best matches.
@Composable
private fun TimeZonePage(onBack: () -> Unit) {
    val lang by Strings.lang.collectAsState()
    val picked = AppTimeZone.picked.collectAsState()
    var query by remember { mutableStateOf("") }
    // The catalogue reads every ICU zone, so it is built off the UI thread.
    val zones by produceState(emptyList<ZoneChoice>(), lang) { value = withContext(Dispatchers.Default) { allZones(lang) } }
    // A whitespace-only query counts as no search. Results are recomputed only when the catalogue
    // or the query changes.
    val shown = remember(zones, query) { if (query.isBlank()) zones.filter { it.popular } else ZoneSearch.search(zones, query) }
    // Read once per composition; every row's clock shows this same instant.
    val now = AppClock.now()
    val nav = LocalStore.current.nav
    val focus = remember { FocusRequester() }
    // Each increment of the counter relaunches the effect, while 0 means no request yet. A failing
    // requestFocus is ignored.
    LaunchedEffect(nav.focusSearch) { if (nav.focusSearch > 0) runCatching { focus.requestFocus() } }
    Column(Modifier.fillMaxSize()) {
        PaneHeader(onBack, SettingsCaptions.tzTitle) {}
        Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { SearchField(query, { query = it }, tr("tz_search"), focus) }
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            // A demo's pinned zone stands in for the computer's.
            TimeZoneSystemCard(AppClock.zone ?: ZoneId.systemDefault(), now, picked).Content(this)
            // Picked ids are compared in canonical form, like the catalogue's.
            val mine = picked.value?.let { canonZone(it) }
            // With no picked zone (following the system) mine is null, so no row is checked.
            // Missing parts of the subtitle, such as a country, are dropped before joining.
            shown.forEach { z ->
                PickRow(z.name, listOfNotNull(z.country, offsetText(z.offset), clockIn(z.zone, now)).joinToString(" · "),
                    z.id == mine) { AppTimeZone.pick(z.id) }
            }
        }
    }
}
